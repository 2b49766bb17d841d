/*
 * Shows one linked node at a time out of an ordered list of segments, each a registry reference
 * paired with a duration. read fills the list, and apply then follows the clock or a sampler's
 * level and passes the time to applyAt. applyAt picks a segment, disables the other nodes and
 * enables the chosen one. With a target name set, apply calls selectTarget instead, which matches
 * a sensor reading against the stored durations. detach releases the references and the sampler.
 */
import java.util.Vector;

public final class ChainTrack extends Node {

  private Vector segments;
  private Vector durations;
  /**
   * Sum of all durations; it marks the end of an unlooped track and is the span a sampler level is
   * scaled onto.
   */
  private int totalDuration;
  private boolean looping;
  /**
   * Set once a clock-driven time passes the end of an unlooped track; later applies whose time is
   * still past the end then return early.
   */
  private boolean overrun;
  public ResourceSampler sampler;
  /**
   * Timed child that applyAt last restarted, so each child restarts only once per activation; a
   * dirty track clears it.
   */
  private Node activeChild;

  private String targetName;
  private boolean targetChanged;
  
  private Object agent = null;  
  
   private static int NO_INDEX = -1;

   private static int UNSET = -2;

  private ChainTrack(LinkRegistry registry) {
      super(registry);
      totalDuration = 0;
      segments = new Vector();
      durations = new Vector();
      overrun = false;
      looping = false;
      sampler = null;
      activeChild = null;
      super.timed = true;
      this.targetName = null;
      this.targetChanged = false;
  }

  public final void setStartTime(int time) {
      dirty = true;
      startTime = time;
  }

  private void setLooping(boolean looping) {
      dirty = true;
      this.looping = looping;
  }

  private void addSegment(int duration, TypedValue segment) {
      dirty = true;
      durations.addElement(new Integer(duration));
      totalDuration += duration;
      segments.addElement(segment);
  }

  private TypedValue segmentAt(int index) {
      return (TypedValue) segments.elementAt(index);
  }

  private int durationAt(int i) {
      return ((Integer) durations.elementAt(i)).intValue();
  }

  private int segmentCount() {
      return segments.size();
  }

  private TypedValue firstSegment() {
      return segmentAt(0);
  }

  private TypedValue lastSegment() {
      return segmentAt(segmentCount() - 1);
  }

  public final void apply(int time, boolean force, Context ctx, Node parent) {
      if (enabled == false)
          return;

      // a target name overrides the timeline: show only the matching segment
      if(this.targetName != null){
          this.selectTarget();
          return;
      }

  boolean sampled = false;
  long sampleValue = -1;
  long sampleRange = -1;

      if (dirty)
      activeChild = null;

      // -17 means the track starts at the time of this first apply.
      if (startTime == -17)
          startTime = time;

      if (sampler != null) {
          sampled = true;

          sampler.sample(time);

          sampleValue = sampler.value;
          sampleRange = sampler.maximum;

  // A negative level, or a range of zero or less, skips this round without touching any node.
  if (sampleValue < 0 || sampleRange <= 0) {
              return;
          }
      }
  if (time < startTime) {
          return;
      }

      if ((startTime == -1) && !sampled) {
          return;
      }

  if (   (time > startTime + totalDuration) && (looping == false) && overrun == true ){
              return;
      }

    if (sampled) {
          if (sampler.isActive()) {
              // Example: value 50, range 200 and totalDuration 600 give time 150; an inactive
              // sampler's value is used as the time itself.
              int range = (int) sampleRange;

              if (range > 0)
                  time = ((int) sampleValue * totalDuration) / range;
              else
                  time = 0;
          } else
              time = (int) sampleValue;

          // Zero makes applyAt's elapsed time equal the mapped time; resetting it to -1 afterwards
          // keeps the clock from taking over.
          startTime = 0;
      }

      applyAt(time);

      if (sampled) {
          startTime = -1;
      } else
      overrun = (time > startTime + totalDuration) && !looping;

      dirty = false;
}

  /**
   * Leaves excluded Sprites alone; with a null active, every segment node is disabled.
   */
  private void deactivateOthers(Node active) {
    int segCount = segments.size();
    for (int i = 0; i < segCount; i++) {
        Node node = LinkRegistry.getNode((TypedValue) segments.elementAt(i));

        if (node != null) {
            if (node != active && !((node instanceof Sprite) && ((Sprite) node).excluded)) {
        node.setEnabled(false);
      }
    }
  }
}

  /**
   * With durations 100, 200 and 300 and startTime 0, elapsed 50 or 150 picks entry 0, 350 picks
   * entry 1, and 600 or more picks the last entry. So entry i shows during the span of duration
   * i+1, entry 0 also shows during the first span, and the last entry shows after the end. Looping
   * wraps elapsed into the total first.
   */
  private void applyAt(int time) {
      int segCount = segmentCount();
      int elapsed = time - startTime;
      int segment = segCount;

      if (looping && totalDuration != 0)
          elapsed %= totalDuration;

      int spanEnd = 0;
    for (int i = 0; i < segCount; i++) {
      spanEnd += durationAt(i);

      if (elapsed < spanEnd) {
        segment = i - 1;
        break;
      }
    }

      Node node = null;
      TypedValue entry = null;

      if (segment == -1) {
          entry = firstSegment();
      } else if (segment == segCount) {
          entry = lastSegment();
      } else {
          entry = segmentAt(segment);
      }

      node = LinkRegistry.getNode(entry);

    deactivateOthers(node);
    
      // Empty entries, missing nodes and excluded Sprites stay disabled after the call above.
      if (!entry.isEmpty && node != null && !((node instanceof Sprite) && ((Sprite) node).excluded)) {
          node.setEnabled(true);

      // From version 173 on, a timed child whose start time is -1 is given -17, so it starts on
      // its own next apply.
      if (manager.pipe.version >= 173) {
              if (node.timed && node != activeChild && node.startTime == -1) {
                  node.setStartTime(-17);
                  activeChild = node;
        }
      }
    }
  }

  /**
   * Reads a ChainTrack from a ContentPipe
   * @return a newly created instance, initialized from pipe
   */
  public static ChainTrack read(ContentPipe pipe) throws Exception {
      // Stream order: link data, an optional start time behind a flag bit, the loop bit, a count
      // sized by pipe.state.countBits, then one duration and reference per segment.
      ChainTrack track = new ChainTrack(pipe.registry);

      pipe.decodeLink(track);

      if (pipe.readBit())
          track.setStartTime( pipe.readInt32());

      track.setLooping(pipe.readBit());

      int count = pipe.readBits(pipe.state.countBits);

      for (int i = 0; i < count; i++) {
          track.addSegment(pipe.readInt32(), pipe.readRef());
      }

  return track;
}

  /**
   * run-time cleanup
   */
  public final void detach() {
      super.detach();
  for(int i = 0; i<segments.size(); i++){
          ContentPipe.releaseRef((TypedValue)segments.elementAt(i));
  }
  if (sampler != null)
          sampler.release();
  }

  /**
  	 * Initializes the target var name for the controller.
  	 *
  	 * @param targetName the name of the target variable
  	 */
  	public final void setTarget(String targetName){
  		this.targetName = targetName;
  		this.targetChanged = true;
  	}

  	/**
  	 * Make the stored target visible and hide others.
  	 */
  	private void selectTarget(){
  		//whether an entry with the target index / with NO_INDEX was found
  		boolean foundFirst = false;
  		boolean foundSecond = false;

  	//index offsets
  		int segmentIndexFirst = NO_INDEX;
  		int segmentIndexSecond = NO_INDEX;

  		//temp variables
  		TypedValue entry = null;
  		Node target = null;
  		Node other = null;

  		int level = this.resolveTargetIndex(this.targetName);

  		// Walking down from the last entry leaves the lowest index that matches the level, and the
  		// lowest index holding NO_INDEX (-1) as the fallback.
  		for (int i=(durations.size()-1); i>=0; i--) {
  			// CHECK target condition
  			if ( ((Integer)durations.elementAt(i)).intValue() == level) {
  				foundFirst = true;
  				segmentIndexFirst = i;
  			}
  			//CHECK fallback condition
  			if ( ((Integer)durations.elementAt(i)).intValue() == NO_INDEX) {
  				foundSecond = true;
  				segmentIndexSecond = i;
  			}
  		}
  		//fall back to the NO_INDEX entry
  		if (foundFirst == false && foundSecond == true) {
  			foundFirst = true;
  			segmentIndexFirst = segmentIndexSecond;
  		}
  		if (foundFirst) {
  			entry = (TypedValue)segments.elementAt(segmentIndexFirst);
  			target = LinkRegistry.getNode(entry);
  		}

  		// Every non-empty segment whose node isn't the target is disabled; with no target found,
  		// all of them are.
  		for(int i=(segments.size()-1); i>=0; i--) {

  				entry = (TypedValue)segments.elementAt(i);

  				if(!entry.isEmpty) {
  					other = LinkRegistry.getNode(entry);

  					if(other != null && !other.equals(target)){
  						//this is not the contemplated segment for visibility
  						other.enabled = false;
  					}
  				}

  			}

  		if(null != target && !target.enabled) {
  			target.enabled = true;
  		}
  	}

  	/**
  	 * Only BATTERY_CHARGER is read from the sensor; any other name, or a sensor that didn't open,
  	 * gives UNSET (-2), which matches only an entry stored as -2. The sensor is reopened when none
  	 * is held or when the name changed.
  	 */
  	private int resolveTargetIndex(String target){
  		int level=0;
  		if(null == agent || this.targetChanged){
  			this.agent = manager.platform.openSensor(target, 1);
  			this.targetChanged = false;
  		}
  		if(null != this.agent){
  			if(target.equals("BATTERY_CHARGER")){
  				level = manager.platform.readSensor(agent, 1, 0);
  			}else{
  				level = UNSET;
  			}
  		}else{
  			level = UNSET;
  		}
  		return level;
  	}

}
