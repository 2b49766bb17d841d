/*
 * Animates one target node along a list of keyframes, each a Context or a Point paired with a
 * duration. read or readLegacy builds the list from a ContentPipe, and apply turns the clock or a
 * sampler's level into a track time and resolves the target on each call. If any Point was added,
 * pointAt gives a point used as a Sprite's position, a scale or a text box size; otherwise stateAt
 * gives a Context for a Sprite. Both methods find the span holding the time and blend its two
 * keyframes. detach releases the target reference and the sampler.
 */
import java.util.Vector;

public final  class EnvelopeTrack extends Node {
  // the keyframes (Context or Point) and how long each lasts
	private Vector children;
  private Vector durations;
  // the node the track drives
  private Node currentChild;
  private TypedValue target;
  private int totalDuration;
  private boolean looping;
  private boolean overrun;
  /**
   * Reused result of every blended stateAt call, so each call overwrites the previous result.
   */
  private Context tmpKeyframe;
  /**
   * Set by any Point segment; from then on, apply drives the target only through pointAt.
   */
  private boolean hasPoints;
  public ResourceSampler sampler;
  /**
   * Progress of the last stateAt span search, reused when the divide throws.
   */
  private int lastProgress;

  private EnvelopeTrack(LinkRegistry registry) {
    super(registry);
    children = new Vector();
    durations = new Vector();
    currentChild = null;
    target = null;
    totalDuration = 0;
    looping = false;
    overrun = false;
    tmpKeyframe = Context.createDefault();
    hasPoints = false;
    sampler = null;
    lastProgress = 0;
    timed = true;
  }

  public final void setStartTime(int time) {
    dirty=true;
    startTime=time;
  }

  private void setLooping(boolean looping) {
    dirty=true;
    this.looping = looping;
  }

  private void addKeyframeSegment(int duration, Context keyframe) {
    dirty=true;
    durations.addElement(new Integer(duration));
    totalDuration += duration;
    children.addElement(keyframe);
  }

  private void addPointSegment(int duration, Point point) {
    dirty=true;
    durations.addElement(new Integer(duration));
    totalDuration += duration;
    hasPoints = true;
    children.addElement(point);
  }

  private Object childAt(int i) {
    return children.elementAt(i);
  }

  private int durationAt(int i) {
    return ((Integer)durations.elementAt(i)).intValue();
  }

  private int childCount() {
    return children.size();
  }

  private Object firstChild() {
    return childAt(0);
  }

  private Object lastChild() {
    return childAt(childCount() - 1);
  }

  /**
   * run time update handler for the EnvelopeTrack
   */
   
  public final void apply(int time, boolean force, Context ctx, Node parent) {

    if (!enabled) {
      return;
    }

  	// -17: start at this first apply
    if (startTime == -17) {
      startTime = time;
    }
  	long sampleValue = -1;
  	long sampleRange = -1;
  	// driven by a level instead of the clock
    boolean sampled = false;
    if (sampler != null) {
      sampled = true;
      sampler.sample(time);
      sampleValue = sampler.value;
      sampleRange = sampler.maximum;
      // Nothing is driven without a usable level, that is, when the value is negative or the range
      // isn't above zero.
      if (sampleValue < 0 || sampleRange <= 0) {
        return;
      }
    }
    // Clock playback stays idle before the start, when startTime is -1 without a sampler, and once
    // an unlooped track has already overrun its end.
    if (time < startTime || (startTime == -1 && sampled == false) || ((time > startTime + totalDuration) && (looping == false) && overrun == true ) ) {
      return;
    }

    // The target reference is resolved anew on every apply.
    currentChild = LinkRegistry.getNode(target);
    // a node to drive, unless an excluded group
    if (currentChild != null && !(currentChild instanceof Sprite && ((Sprite)currentChild).excluded == true)) {
      // the level's share of its range gives the time on the track
      if (sampled) {
        // Example: value 30, range 120 and totalDuration 400 give time 100; an inactive sampler's
        // value is the time itself. Setting startTime to 0 makes elapsed equal that time, and the
        // -1 set afterwards stops the clock.
        if (sampler.isActive()) {
          int range = (int)sampleRange;
          if (range > 0)
            time = ((int)sampleValue * totalDuration) / range;
          else
            time = 0;
        } else
          time = (int)sampleValue;
        
        startTime = 0;
      }
      // point keyframes: a position, a scale or a text box
      if (hasPoints) {
        if (currentChild instanceof Sprite)
          ((Sprite)currentChild).setPosition(pointAt(time));
        else if (currentChild instanceof SpriteObject)
          ((SpriteObject)currentChild).setScale(pointAt(time));
        else if (currentChild instanceof ObjectPlacement)
          ((ObjectPlacement)currentChild).setScale(pointAt(time));
        else if (currentChild instanceof TextElement) {
          Point point = pointAt(time);
          ((TextElement)currentChild).setBoxWidth(point.x);
          ((TextElement)currentChild).setBoxHeight(point.y);
        }
      } else {
        if (currentChild instanceof Sprite) {
          ((Sprite)currentChild).setContext(stateAt(time));
        }
      }
    }
    // overrun is recomputed only in clock mode, and it is recomputed even when the target was
    // skipped.
    if (sampled) {
      startTime = -1;
    } else
      overrun = (time > startTime + totalDuration) && !looping;
  }

  /**
   * With durations 100 and 200, elapsed 50 holds keyframe 0, elapsed 150 returns keyframe 0
   * blended a quarter of the way (50 of 200) toward keyframe 1, and 300 or more holds the last
   * keyframe. So duration i is the time to move from keyframe i-1 to keyframe i, and the first
   * duration is a hold. A negative elapsed is clamped to 0.
   */
  private Context stateAt(int time) {
    int keyframeCount = childCount();
    int elapsed = time - startTime;
    int progress = 0;
    int segment = keyframeCount;

    if (looping && totalDuration != 0) {
      elapsed = elapsed % totalDuration;
    }

    if (elapsed < 0) {
      elapsed = 0;
    }
    for (int i = 0, spanEnd = 0; i < keyframeCount; i++) {
      spanEnd += durationAt(i);

      if (elapsed < spanEnd) {
        segment = i - 1;
        try {
          // Progress is the time since this span began divided by its length, as a FixedMath
          // fraction.
          progress = FixedMath.divide(elapsed - spanEnd + durationAt(i), durationAt(i));
        } catch (Exception e){
          progress = lastProgress;
        }
        lastProgress = progress;
        break;
      }
    }

    if (segment == -1) {
      return (Context) firstChild();
    }

    if (segment == keyframeCount) {
      return (Context) lastChild();
    }
    // The span's end keyframe is passed first and its start keyframe second, the same order
    // interpolatePoint takes.
    Context.interpolate(progress, (Context) childAt(segment + 1), (Context) childAt(segment), tmpKeyframe);
    return tmpKeyframe;
  }

  /**
   * The point at time: a Point keyframe, or a Context keyframe's position.
   */
  private Point pointAt(int time) {
    // Uses the same span search as stateAt, but without the clamp or the fallback on a failing
    // divide; a Context keyframe contributes its position, so both keyframe kinds can be mixed.
    int keyframeCount = childCount();
    int elapsed = time - startTime;
    int progress = 0;
    int segment = keyframeCount;

    if (looping && totalDuration != 0) {
      elapsed = elapsed % totalDuration;
    }

    for (int i = 0, spanEnd = 0; i < keyframeCount; i++) {
      spanEnd += durationAt(i);

      if (elapsed < spanEnd) {
        segment = i - 1;
        progress = FixedMath.divide(elapsed - spanEnd + durationAt(i), durationAt(i));
        break;
      }
    }

    if (segment == -1) {
      return firstChild() instanceof Context ? ((Context)firstChild()).getPosition() : (Point) firstChild();
    }

    if (segment == keyframeCount) {
      return lastChild() instanceof Context ? ((Context)lastChild()).getPosition() : (Point) lastChild();
    }

    Point to = null;
    Point from = null;

    if (childAt(segment + 1) instanceof Context) {
      to = ((Context)childAt(segment + 1)).getPosition();
    } else if (childAt(segment + 1) instanceof Point) {
      to = (Point)childAt(segment + 1);
    }

    if (childAt(segment) instanceof Context) {
      from = ((Context)childAt(segment)).getPosition();
    } else if (childAt(segment) instanceof Point) {
      from = (Point)childAt(segment);
    }

    return interpolatePoint(progress, to, from);
  }

  /**
   * step is the share given to to, out of 4096, and 4096 minus step goes to from; a coordinate
   * that is equal in both is copied from to unchanged. A new Point is returned on every call.
   */
  private static Point interpolatePoint(int step, Point to, Point from) {
    Point result = new Point(to.x, to.y);
    int k = FixedMath.subtract(4096, step);

    if (to.x != from.x) {
      result.x = FixedMath.add(FixedMath.multiply(result.x, step), FixedMath.multiply(k, from.x));
    }

    if (to.y != from.y) {
      result.y = FixedMath.add(FixedMath.multiply(result.y, step), FixedMath.multiply(k, from.y));
    }
  	
    return result;
  }

  /**
   * Reads an EnvelopeTrack from a ContentPipe
   * @return a newly created instance, initialized from pipe
   */
  public static EnvelopeTrack read(ContentPipe pipe) 
    throws Exception {

    // Stream order: link data, the target reference, an optional start time behind a flag bit, the
    // loop bit, a count sized by pipe.state.countBits, then per segment a duration and its
    // keyframe.
    EnvelopeTrack track = new EnvelopeTrack(pipe.registry);
    pipe.decodeLink(track);
    track.target = pipe.readRef();
    if (pipe.readBit()) {
      track.setStartTime( pipe.readInt32());
    }
    track.setLooping(pipe.readBit());
    int count = pipe.readBits(pipe.state.countBits);

  	boolean isKeyframe = true;
  	for(int i = 0; i < count; i++) {
    	int duration = pipe.readInt32();
  			// from version 173 on, each segment has a bit: transform or point
      if (pipe.version >= 173) 
           isKeyframe = pipe.readBit();
    	// Before version 173 no bit is read and isKeyframe keeps its initial true, so every
    	// segment is read as a transform.
    	if ( isKeyframe) {
    	  track.addKeyframeSegment(duration, pipe.readTransform());
      } else {
      	// a point from two 12-bit values
        track.addPointSegment(duration, new Point(pipe.decodePixels12(pipe.readBits(12)), 
                                         pipe.decodePixels12(pipe.readBits(12))));
      }
    }

    return track;
  }
  /**
   * Same layout as read, except that every segment carries the keyframe-or-point bit whatever the
   * version.
   */
  public static EnvelopeTrack readLegacy(ContentPipe pipe) 
    throws Exception {

    EnvelopeTrack track = new EnvelopeTrack(pipe.registry);
    pipe.decodeLink(track);
    track.target = pipe.readRef();
    if (pipe.readBit()) {
      track.setStartTime( pipe.readInt32());
    }
    track.setLooping(pipe.readBit());

    int count = pipe.readBits(pipe.state.countBits);

    for(int i = 0; i < count; i++) {
    	int duration = pipe.readInt32();

    	if (pipe.readBit()) {
    	  track.addKeyframeSegment(duration, pipe.readTransform());
      } else {
        track.addPointSegment(duration, new Point(pipe.decodePixels12(pipe.readBits(12)), 
                                         pipe.decodePixels12(pipe.readBits(12))));
      }
    }
    return track;
  }

  /**
   * run-time cleanup
   */
  public final void detach() {
    super.detach();

    // Releases the target reference taken when reading.
    ContentPipe.releaseRef(target);
    if (sampler != null)
      sampler.release();
  }
}
