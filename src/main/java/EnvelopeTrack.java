import java.util.Vector;

public final  class EnvelopeTrack extends Node {
  //保存关键帧
	private Vector children;
	//保存每帧持续时间
  private Vector durations;
  //当前被驱动的目标节点
  private Node currentChild;
  private TypedValue owner;
	//所有帧的总持续时间
  private int totalDuration;
  //该帧是否循环
  private boolean looping;
  private boolean overrun;
  private Context tmpKeyframe;
  private boolean hasPoints;
  public ResourceSampler timeSource;
  private int lastValue;

  private EnvelopeTrack(LinkRegistry placement) {
    super(placement);
    children = new Vector();
    durations = new Vector();
    currentChild = null;
    owner = null;
    totalDuration = 0;
    looping = false;
    overrun = false;
    tmpKeyframe = Context.createDefault();
    hasPoints = false;
    timeSource = null;
    lastValue = 0;
    timed = true;
  }

  public final void setStartTime(int time) {
    dirty=true;
  	//LinkRegist脚本执行的顺序
    startTime=time;
  }

  private void setLooping(boolean flag) {
    dirty=true;
    looping = flag;
  }

  private void addKeyframeSegment(int k, Context keyframe) {
    dirty=true;
    durations.addElement(new Integer(k));
    totalDuration += k;
    children.addElement(keyframe);
  }

  private void addPointSegment(int k, Point point) {
    dirty=true;
    durations.addElement(new Integer(k));
    totalDuration += k;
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

  	//是否播放
    if (!enabled) {
      return;
    }

  	//-17 设置初始化帧，第一次调用
    if (startTime == -17) {
      startTime = time;
    }
  	long frame_index = -1;
  	long resource_top_line = -1;
  	//是否由时间源驱动
    boolean scriptIndexFlag = false;
   // 存在时间源时
    if (timeSource != null) {
      scriptIndexFlag = true;
      timeSource.sample(time);
      //返回 当前帧序
      frame_index = timeSource.value;
      resource_top_line = timeSource.secondaryValue;
      if (frame_index < 0 || resource_top_line <= 0) {
        return;
      }
    }
		//当前索引大于总帧数
    if (time < startTime || (startTime == -1 && scriptIndexFlag == false) || ((time > startTime + totalDuration) && (looping == false) && overrun == true ) ) {
      return;
    }

    currentChild = LinkRegistry.getNode(owner);
    //如果是精灵并且被排除
    if (currentChild == null || (currentChild instanceof Sprite && ((Sprite)currentChild).excluded == true)) { 
    
    } else {
      //计算循环帧的播放的位置
      if (scriptIndexFlag) {
        if (timeSource.isActive()) {
          int frameCount = (int)resource_top_line;
          if (frameCount > 0)
            time = ((int)frame_index * totalDuration) / frameCount;
          else
            time = 0;
        } else
          time = (int)frame_index;
        
				//将索引引向第一帧
        startTime = 0;
      }
      //点关键帧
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
      	//如果是精灵
        if (currentChild instanceof Sprite) {
          ((Sprite)currentChild).setContext(stateAt(time));
        }
      }
    }
		//由时间源驱动时复位索引
    if (scriptIndexFlag) {
      startTime = -1;
    } else
    //非循环且已超出总时长
      overrun = (time > startTime + totalDuration) && !looping;
  }

  private Context stateAt(int time) {
    int keyFrameCount = childCount();
    int frameCount = time - startTime;
    int columnCount = 0;
    int rowCount = keyFrameCount;

    if (looping && totalDuration != 0) {
      frameCount = frameCount % totalDuration;
    }

    if (frameCount < 0) {
      frameCount = 0;
    }
    for (int i = 0, stayCount = 0; i < keyFrameCount; i++) {
      stayCount += durationAt(i);

      if (frameCount < stayCount) {
        rowCount = i - 1;
        try {
          columnCount = FixedMath.divide(frameCount - stayCount + durationAt(i), durationAt(i));
        } catch (Exception e){
          columnCount = lastValue;
        }
        lastValue = columnCount;
        break;
      }
    }

    if (rowCount == -1) {
      return (Context) firstChild();
    }

    if (rowCount == keyFrameCount) {
      return (Context) lastChild();
    }
    Context.interpolate(columnCount, (Context) childAt(rowCount + 1), (Context) childAt(rowCount), tmpKeyframe);
    return tmpKeyframe;
  }

  /**
   * point containe x , y
   */
  private Point pointAt(int time) {
    int keyFrameCount = childCount();
    int frameCount = time - startTime;
    int columnCount = 0;
    int rowCount = keyFrameCount;

    if (looping && totalDuration != 0) {
      frameCount = frameCount % totalDuration;
    }

    for (int i = 0, I = 0; i < keyFrameCount; i++) {
      I += durationAt(i);

      if (frameCount < I) {
        rowCount = i - 1;
        columnCount = FixedMath.divide(frameCount - I + durationAt(i), durationAt(i));
        break;
      }
    }

    if (rowCount == -1) {
      return firstChild() instanceof Context ? ((Context)firstChild()).getPosition() : (Point) firstChild();
    }

    if (rowCount == keyFrameCount) {
      return lastChild() instanceof Context ? ((Context)lastChild()).getPosition() : (Point) lastChild();
    }

    Point to = null;
    Point from = null;

    if (childAt(rowCount + 1) instanceof Context) {
      to = ((Context)childAt(rowCount + 1)).getPosition();
    } else if (childAt(rowCount + 1) instanceof Point) {
      to = (Point)childAt(rowCount + 1);
    }

    if (childAt(rowCount) instanceof Context) {
      from = ((Context)childAt(rowCount)).getPosition();
    } else if (childAt(rowCount) instanceof Point) {
      from = (Point)childAt(rowCount);
    }

    return interpolatePoint(columnCount, to, from);
  }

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

    EnvelopeTrack track = new EnvelopeTrack(pipe.registry);
    pipe.decodeLink(track);
    track.owner = pipe.readRef();
    if (pipe.readBit()) {
      track.setStartTime( pipe.readInt32());
    }
    track.setLooping(pipe.readBit());
  	//获取关键帧的个数
    int count = pipe.readBits(pipe.state.countBits);

  	boolean table = true;
  	for(int i = 0; i < count; i++) {
    	int k = pipe.readInt32();
  			//173 及以上版本为每段写入类型位
      if (pipe.version >= 173) 
           table = pipe.readBit();
    	if ( table) {
    	  track.addKeyframeSegment(k, pipe.readTransform());
      } else {
      	//从两个12位值生成点
        track.addPointSegment(k, new Point(pipe.decodePixels12(pipe.readBits(12)), 
                                         pipe.decodePixels12(pipe.readBits(12))));
      }
    }

    return track;
  }
  public static EnvelopeTrack readLegacy(ContentPipe pipe) 
    throws Exception {

    EnvelopeTrack track = new EnvelopeTrack(pipe.registry);
    pipe.decodeLink(track);
    track.owner = pipe.readRef();
    if (pipe.readBit()) {
      track.setStartTime( pipe.readInt32());
    }
    track.setLooping(pipe.readBit());

    int count = pipe.readBits(pipe.state.countBits);

    for(int i = 0; i < count; i++) {
    	int k = pipe.readInt32();

    	if (pipe.readBit()) {
    	  track.addKeyframeSegment(k, pipe.readTransform());
      } else {
        track.addPointSegment(k, new Point(pipe.decodePixels12(pipe.readBits(12)), 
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

    ContentPipe.releaseRef(owner);
    if (timeSource != null)
      timeSource.release();
  }
}
