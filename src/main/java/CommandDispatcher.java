/*
 * Turns scene commands, each a string name with a Hashtable of string parameters, into calls on
 * the bound SceneRunner, the MidletPlatform and several cache, registry and transfer helpers,
 * often ending by starting a follow-up node chosen by the outcome. handleCommand, stopServices,
 * reset, refreshUsage and updateDateTargets do nothing until bind has supplied both handles.
 * handleCommand stores the parameter table in a field that the command handlers read. State kept
 * between calls, such as date targets, copied usage parameters, the vibration flag, recording
 * callbacks and one pending metadata request, is used later by updateDateTargets, refreshUsage,
 * cameraStopVideo and onMetadataResult.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Dispatches the execution of application specific scene commands.
 */
public final class CommandDispatcher {

    /**
     * Maintains a handle to the SceneRunner object.
     */
    public SceneRunner host = null;

    /**
     * Maintains a handle to the SceneRunner's deviceControl object.
     */
    private MidletPlatform deviceControl = null;

    /**
     * A hash table containing the parameter name-value pairs.
     */
    private Hashtable params = null;

    /**
     * The parameters of startmemoryusage and startcacheusage, whose figures
     * the frame loop writes again until the stop command.
     */
    private Hashtable memoryParams = null;
    /**
     * Holds the copy taken by startcacheusage; refreshUsage passes it to getCacheUsage, which
     * reads the usedCache, freeCache and totalCache node ids from it.
     */
    private Hashtable cacheParams = null;

    /**
     * Set once both the host and the device control have been bound.
     */
  private boolean ready = false;

    /**
     * A vector used for storing the targets that must be updated with the
     * current date.
     */
    public Vector dateTargets = new Vector();

    /**
     * Whether vibration was started by a command.
     */
    private boolean vibrating = false;

  /**
   * Last probe obtained from MediaProbe.getInstance by a camera command; each camera handler
   * fetches it again before use, so this field only keeps the latest handle.
   */
  private MediaProbe mediaProbe = null;

  /**
   * Node started by cameraStopVideo after a successful stop; cameraVideo overwrites it only when
   * onSuccess is given, so a value from an earlier recording otherwise stays in force.
   */
  private String recordOnSuccess = null;

  /**
   * Node started by cameraStopVideo when stopping fails; like recordOnSuccess it is overwritten
   * only when cameraVideo receives onError.
   */
  private String recordOnError = null;

  /**
   * Pair written by a successful cameraVideo: index 0 is the node id from the url parameter and
   * index 1 the recording result; cameraStopVideo writes the second into the first and then sets
   * the array back to null.
   */
  private String[] recordTargets = null;

  /**
   * Guards the single pending metadata request: set by mediaGetMetadata, cleared by
   * onMetadataResult or when the request cannot be made, and while set any further
   * media_getmetadata command is ignored.
   */
  private boolean metadataRequested = false;

  /**
   * Node that onMetadataResult fills with the value delivered for the pending request.
   */
  private String metadataTarget = null;

  /**
   * Node started by onMetadataResult when a non-null value arrives.
   */
  private String metadataOnSuccess = null;

  /**
   * Node started when the request lacks fileName or name, or when onMetadataResult receives null.
   */
  private String metadataOnError = null;

    /**
     * Constructor.
     */
    public CommandDispatcher() {
    }

  /**
   * Stores both handles; ready becomes true only when both are non-null, and this method never
   * sets it back to false. Every public entry point except onMetadataResult checks ready first, so
   * calls made before a complete bind have no effect.
   */
  public final void bind( SceneRunner runner, MidletPlatform platform ) {
    this.host = runner;
    this.deviceControl = platform;
    if( this.host != null && this.deviceControl != null ) {
      this.ready = true;
    }
  }

  /**
   * Cancels any download and upload and stops vibration that a command started; does nothing
   * before a complete bind.
   */
  public final void stopServices() {
    if( !this.ready ) {
      return;
    }
    // Reaches the transfers through the same factory calls, with the same arguments, that the
    // download and uploadfile commands use.
    Downloader.getInstance( this.host ).cancel();
    FileUploader.create( this.host, this.deviceControl ).cancel();
    // Only vibration begun by the vibrate command is stopped; vibrate(0) is the same stop request
    // that the off status sends.
    if( this.vibrating ) {
      this.deviceControl.vibrate( 0 );
      this.vibrating = false;
    }
  }

  /**
   * Returns the dispatcher to a scene-neutral state: forgets every date target, stops
   * command-started vibration, invalidates all directory listings and drops registered errors and
   * event handlers. The usage parameters, camera callbacks and pending metadata request are left
   * as they are.
   */
  public final void reset() {
    if( !this.ready ) {
      return;
    }
    // dateTargets is created at construction but is a public field, so it is checked before
    // clearing.
    if( this.dateTargets != null ) {
      this.dateTargets.removeAllElements();
    }
    if( this.vibrating ) {
      this.deviceControl.vibrate( 0 );
      this.vibrating = false;
    }
    DirectoryCache.invalidateAll();
    unregisterAllErrors();
    clearEvents();
  }

  /**
   * Called by the frame loop once a second: writes the figures of a started
   * memory or cache usage again.
   */
  public final void refreshUsage() {
    if( !this.ready ) {
      return;
    }
    // Each flag lives on the host and is switched by the start and stop usage commands; the stored
    // copies supply the node ids, so every refresh rewrites the same nodes the start command
    // named.
    if( this.host.memoryUsageOn ) {
      reportMemoryUsage( this.memoryParams );
    }
    if( this.host.cacheUsageOn ) {
      getCacheUsage( this.cacheParams );
    }
  }

  /**
   * Shallow copy: a new table holding the same key and value references, so later changes to the
   * caller's table, or replacement of this.params by the next command, leave the stored usage
   * parameters intact. A null table throws NullPointerException.
   */
  private static Hashtable copyOf( Hashtable params ) {
    Hashtable copy = new Hashtable();
    for( Enumeration keys = params.keys(); keys.hasMoreElements(); ) {
      Object key = keys.nextElement();
      copy.put( key, params.get( key ) );
    }
    return copy;
  }

  /**
   * Writes the current formatted date into each registered target that is due. Passing now as -1
   * forces every eligible target to be written. A target with a negative interval is written only
   * while its lastUpdate is 0, after which lastUpdate is set to now.
   */
  public final void updateDateTargets( long now ) {
    if( !this.ready ) {
      return;
    }
    for( int index = 0; index < this.dateTargets.size(); index++ ) {
      DateTarget target = ( DateTarget )this.dateTargets.elementAt( index );
      // Example with interval 1000 and lastUpdate 5000: now 6000 is not due because 6000 > 6000 is
      // false, now 6001 is due. With interval -1 the third test passes only while lastUpdate is 0,
      // so such a target is written once and then skipped, as long as now is not 0.
      if( target != null
          && ( ( now > target.lastUpdate + target.interval ) || ( now == -1 ) )
          && ( ( target.interval >= 0 ) || ( target.lastUpdate == 0 ) ) ) {
        // A new formatter is built for each due target from its stored pattern and is not given
        // now, so now only decides whether the target is due, not what text is written.
        DatePatternFormatter formatter = new DatePatternFormatter( target.format );
        String formatted = formatter.format();
        try {
          this.host.setTextContent( target.target, formatted );
        } catch( Exception exception ) {
          // A failed write skips the timestamp update, so the target stays due and is retried on
          // the next call.
          continue;
        }
        target.lastUpdate = now;
      }
    }
  }

  /**
   * Splits input at each occurrence of delimiter, trims each piece and drops empty spans; null
   * input gives an empty array, never null. The scan moves one character past each match, so
   * delimiter is treated as a single character, which holds for the space and comma used in this
   * class.
   */
  private static String[] split( String input, String delimiter ) {
    if( input == null ) {
      return new String[ 0 ];
    }
    int current = 0;
    int next = 0;
    int length = input.length();
    Vector parts = new Vector();
    // Example with "a, b,,c" and ",": span [0,1) gives a, [2,4) gives " b" trimmed to b, the empty
    // span at 5 is skipped, [6,7) gives c; then current reaches 8, past the length 7, and the loop
    // ends.
    for( ;; ) {
      if( current > length ) {
        break;
      }
      next = input.indexOf( delimiter, current );
      if( next == -1 ) {
        next = length;
      }
      // Empty spans between adjacent delimiters or at either end are skipped here, but a span
      // holding only spaces passes this test and is added as an empty string after trim, as in "a,
      // ,b".
      if( current < next ) {
        parts.addElement( input.substring( current, next ).trim() );
      }
      current = next + 1;
    }
    String[] result = new String[ parts.size() ];
    for( int index = 0; index < parts.size(); index++ ) {
      result[ index ] = ( String )parts.elementAt( index );
    }
    return result;
  }
 
 // -------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    /**
     * Handles a scene command.
     *
     * @param command - a string identifying the scene command that needs to be
     * performed.
     * @param params - a hash table containing the name/value pairs of the
     * parameters for this scene command.
     * @return true if the command was handled, false otherwise.
     */
    public final boolean handleCommand( String command, Hashtable params ) {
      // An unbound dispatcher reports every command as unhandled without touching the stored
      // parameters; a null command throws NullPointerException at the first compareTo.
      if( !this.ready ) return false;
        // keep the params hash table
        this.params = params;

    // Command names are matched exactly and case-sensitively, compareTo returning 0 only for equal
    // strings. The fs_, pk_ and ag_ variable commands share one set of handlers, while loadId
    // receives 0, 1 or 2 to pick DirectoryCache, ResultSetCache or QueryResultCache.
    if( command.compareTo("setmediasource") == 0 )
            setMediaSource();
    else if( command.compareTo("startmemoryusage") == 0 ) {
            // Copied before the host flag is raised, so refreshUsage, which reads memoryParams
            // whenever that flag is on, finds the node ids of this command rather than of a later
            // one.
            this.memoryParams = copyOf( params );
            host.setMemoryUsageOn( true );
    }
    else if( command.compareTo("stopmemoryusage") == 0 )
            host.setMemoryUsageOn( false );
    else if( command.compareTo("getmemoryusage") == 0 )
        reportMemoryUsage( params );
    else if( command.compareTo("sms") == 0 )
        sendSms();
    else if( command.compareTo("registererror") == 0 )
        registerError();   
    else if( command.compareTo("unregistererror") == 0 )
        unregisterError();
    else if( command.compareTo("unregisterallerrors") == 0 )
        unregisterAllErrors();
    else if( command.compareTo("tstcltcache") == 0 )
        testClientCache();
    else if( command.compareTo("clrcltcache") == 0 )
        clearClientCache();
    else if( command.compareTo("setclientcachecleaningstrategy") == 0 )
        setClientCacheCleaningStrategy();
    else if( command.compareTo("cleanrmsdata") == 0 )
        cleanRmsData();    
    else if( command.compareTo("setclientcachequeuestrategy") == 0 )
        setClientCacheQueueStrategy();
    else if( command.compareTo("setclientcachequeueactivity") == 0 )
        setClientCacheQueueActivity();
    else if( command.compareTo("clrcltcachequeue") == 0 )
        clearClientCacheQueue();
    else if( command.compareTo("tstcltcachequeue") == 0 )
        testClientCacheQueue();
    else if( command.compareTo("addcachequeueitem") == 0 )
        addCacheQueueItem();
    else if( command.compareTo("call") == 0 )
        call();
    else if( command.compareTo("wap") == 0 )
    {
            // The url is opened as given with no presence check, so a wap command without url
            // passes null to the platform.
            String url=(String)params.get("url");
      this.deviceControl.openPlatformUrl(url);
    }
    else if( command.compareTo("linknodetodeviceinfo") == 0 )
        linkNodeToDeviceInfo();
    else if( command.compareTo("linknodetolevel") == 0 )
        linkNodeToLevel();
    else if( command.compareTo("registerevent") == 0 )
        registerEvent();    
    else if( command.compareTo("unregisterevent") == 0 )
        unregisterEvent();
    else if( command.compareTo("unregisterall") == 0 )
        unregisterAllEvents();
    else if( command.compareTo("muteon") == 0 )
      this.deviceControl.setMuted(true);
    else if( command.compareTo("muteoff") == 0 )
        this.deviceControl.setMuted( false );
    else if( command.compareTo("maxvolume") == 0 )
    {
      // Unmutes first and then sets 100, the top of the 0 to 100 range that volup and voldown
      // clamp to.
      this.deviceControl.setMuted(false);
      this.deviceControl.setVolume(100);
    }
    else if( command.compareTo("volup") == 0 )
    {
      this.deviceControl.setMuted(false);
      // Steps up by 10 and clamps at 100: a level of 95 becomes 105 and is then set to 100.
      int pageCount = this.deviceControl.getVolume();
      pageCount = pageCount + 10;
      if (pageCount > 100)
        pageCount = 100;
            this.deviceControl.setVolume(pageCount); 
    }
    else if( command.compareTo("voldown") == 0 )
    {
        this.deviceControl.setMuted( false );
      // Steps down by 10 and clamps at 0: a level of 4 becomes -6 and is set to 0. Unmuting
      // happens even when the level is lowered.
      int pageCount = this.deviceControl.getVolume();
            pageCount = pageCount - 10;
      if (pageCount < 0)
        pageCount = 0;
            this.deviceControl.setVolume( pageCount );
    }
    else if( command.compareTo("fullscreenvideo") == 0 )
      this.deviceControl.setFullScreen(true);
    else if( command.compareTo("normalvideo") == 0 )
      this.deviceControl.setFullScreen(false);
    else if( command.compareTo("forcebacklight") == 0 )
        this.deviceControl.setFlashing( true );
    else if( command.compareTo("defaultbacklight") == 0 )
        this.deviceControl.setFlashing( false );
    else if( command.compareTo("fs_varset") == 0 )
        setFsVariable();
    else if( command.compareTo("fs_varget") == 0 )
        getVariable();
    else if( command.compareTo("fs_varadd") == 0 )
        adjustVariable( 0 );
    else if( command.compareTo("fs_varsub") == 0 )
        adjustVariable( 1 );
    else if( command.compareTo("fs_setfilter") == 0 )
        setFilter();
    else if( command.compareTo("fs_freefilter") == 0 )
        freeFilter();
    else if( command.compareTo("fs_loadid") == 0 )
        loadId( 0 );
    else if( command.compareTo("fs_getattr") == 0 )
        getAttr();
    else if( command.compareTo("fs_getattrs") == 0 )
        getAttrs();
    else if( command.compareTo("fs_testattr") == 0 )
        testAttr();
    else if( command.compareTo("fs_getfullpath") == 0 )
        getFullPath();
    else if( command.compareTo("setavmedia") == 0 )
        setAvMedia();
    else if( command.compareTo("setbitmapmedia") == 0 )
        setBitmapMedia();
    else if( command.compareTo("pk_varset") == 0 )
        setFsVariable();
    else if( command.compareTo("pk_varget") == 0 )
        getVariable();
    else if( command.compareTo("pk_varadd") == 0 )
        adjustVariable( 0 );
    else if( command.compareTo("pk_varsub") == 0 )
        adjustVariable( 1 );
    else if( command.compareTo("pk_setfilter") == 0 )
        setPkFilter();
    else if( command.compareTo("pk_freefilter") == 0 )
        freePkFilter();
    else if( command.compareTo("pk_loadid") == 0 )
        loadId( 1 );
    else if( command.compareTo("pk_getattr") == 0 )
        getPkAttr();
    else if( command.compareTo("pk_updateattr") == 0 )
        updatePkAttr();
    else if( command.compareTo("pk_delentry") == 0 )
        deletePkEntry();
    else if( command.compareTo("pk_addentry") == 0 )
        addPkEntry();
    else if( command.compareTo("ag_varset") == 0 )
        setFsVariable();
    else if( command.compareTo("ag_varget") == 0 )
        getVariable();
    else if( command.compareTo("ag_varadd") == 0 )
        adjustVariable( 0 );
    else if( command.compareTo("ag_varsub") == 0 )
        adjustVariable( 1 );
    else if( command.compareTo("ag_setfilter") == 0 )
        setAgFilter();
    else if( command.compareTo("ag_freefilter") == 0 )
        freeAgFilter();
    else if( command.compareTo("ag_loadid") == 0 )
        loadId( 2 );
    else if( command.compareTo("ag_getattr") == 0 )
        getAgAttr();
    else if( command.compareTo("ag_delentry") == 0 )
        deleteAgEntry();
    else if( command.compareTo("ag_updateattr") == 0 )
        updateAgAttr();
    else if( command.compareTo("getcontactinfo") == 0 )
        getContactInfo();
    else if( command.compareTo("download") == 0 )
        download();
    else if( command.compareTo("addagendaevent") == 0 )
        addAgendaEvent();
    else if( command.compareTo("getdate") == 0 )
        getDate();
    else if( command.compareTo("vibrate") == 0 )
        vibrate();
    else if( command.compareTo("uploadfile") == 0 )
        uploadFile();
    else if( command.compareTo("getsystemlanguage") == 0 )
        getSystemLanguage();
    else if( command.compareTo("setapplicationlanguage") == 0 )
        setApplicationLanguage();
    else if( command.compareTo("getapplicationlanguage") == 0 )
        getApplicationLanguage();
    else if( command.compareTo("adapttoscreensize") == 0 )
        adaptToScreenSize();
    else if( command.compareTo("getcacheusage") == 0 )
        getCacheUsage( params );
      else if( command.compareTo("startcacheusage") == 0 ) {
      // Same order as startmemoryusage: the parameter copy is stored before the host flag turns
      // on.
      this.cacheParams = copyOf( params );
      this.host.setCacheUsageOn( true );
      }
      else if( command.compareTo("stopcacheusage") == 0 )
      this.host.setCacheUsageOn( false );
    else if( command.compareTo("reservecache") == 0 )
        reserveCache();
    else if( command.compareTo("setapplicationname") == 0 )
        setApplicationName();
    else if( command.compareTo("getapplicationname") == 0 )
        getApplicationName();
    else if( command.compareTo("setapplicationversion") == 0 )
        setApplicationVersion();
    else if( command.compareTo("getapplicationversion") == 0 )
        getApplicationVersion();
    else if( command.compareTo("getrmeversion") == 0 )
        getRmeVersion();
    else if( command.compareTo("setactionpost") == 0 )
        setActionPost();
    else if( command.compareTo("configureexecutionmodel") == 0 )
        configureExecutionModel();
    else if( command.compareTo("cameracapture") == 0 )
        cameraCapture();
    else if( command.compareTo("cameravideo") == 0 )
        cameraVideo();
    else if( command.compareTo("camerastopvideo") == 0 )
        cameraStopVideo();
    else if( command.compareTo("media_getmetadata") == 0 )
        mediaGetMetadata();
    else if( command.compareTo("setbrightness") == 0 )
        setBrightness();
    else if( command.compareTo("configureavengine") == 0 )
        configureAvEngine();
    else if( command.compareTo("installapp") == 0 )
        installApp();
    else if( command.compareTo("closepipe") == 0 )
        closePipe();
    else if( command.compareTo("setpipeperformancecontrol") == 0 )
        setPipePerformanceControl();
    else if( command.compareTo("startinputtext") == 0 )
        startInputText();
    else if( command.compareTo("stopinputtext") == 0 )
        stopInputText();
    else
      return false;

        // Reached by every recognized command, including those whose handler returned early on
        // missing parameters, so true means dispatched, not succeeded.
        return true;
    }

    // ------------------------------------------------------------------------
    // Command handlers
    // ------------------------------------------------------------------------

    private void reportMemoryUsage( Hashtable params )
    {
        // The node ids come from the given table, either the live command parameters or the copy
        // kept by startmemoryusage; a null table throws NullPointerException.
        String usedHeap = ( String ) params.get( "usedHeap" );
        String freeHeap = ( String ) params.get( "freeHeap" );

        if( usedHeap != null ) {
            // Collects garbage before each reading so the figure reflects reachable objects; the
            // free reading does the same, so asking for both runs two collections.
            System.gc();

            // Used heap in KiB, rounded down: with totalMemory 2097152 and freeMemory 524288 the
            // node receives 1536.
            long heapBytesUsed = ( ( Runtime.getRuntime().totalMemory()
                    - Runtime.getRuntime().freeMemory() ) / 1024 );

            try {
                this.host.setTextContent( usedHeap, new Long( heapBytesUsed ).toString() );
            } catch( Exception e ) {
            }
        }

        if( freeHeap != null ) {
            System.gc();

            // Free heap in KiB, rounded down: 524288 free bytes are written as 512.
            long heapBytesFree = ( Runtime.getRuntime().freeMemory() / 1024 );

            try {
                this.host.setTextContent( freeHeap, new Long( heapBytesFree ).toString() );
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Sends msg to num only when both parameters are present; both are passed as given, not read
     * as node ids the way call reads number.
     */
    private void sendSms()
    {
        String num = ( String ) this.params.get( "num" );
        String msg = ( String ) this.params.get( "msg" );

        if( ( num != null ) && ( msg != null ) ) {
          this.deviceControl.sendSms(num, msg);
        }
    }

    /**
     * Links an error code to a target node; both parameters are required. The registry is handed
     * the host through forScene before the static register call, as in the other error handlers.
     */
    private void registerError()
    {
        String code = ( String ) this.params.get( "code" );
        String target = ( String ) this.params.get( "target" );

        if( ( code != null ) && ( target != null ) ) {
            ErrorRegistry.forScene(this.host);
            ErrorRegistry.register( code, target );
        }
    }

    /**
     * Unlike registerError only the code is required, so target may reach unregister as null.
     */
    private void unregisterError()
    {
        String code = ( String ) this.params.get( "code" );
        String target = ( String ) this.params.get( "target" );

        if( code != null ) {
            ErrorRegistry.forScene(this.host);
            ErrorRegistry.unregister( code, target );
        }
    }

    /**
     * Also run by reset, which guards it with the ready check; as a command it reads no
     * parameters.
     */
    private void unregisterAllErrors()
    {
        ErrorRegistry.forScene(this.host);
        ErrorRegistry.clear();
    }

    /**
     * Starts yes when the response cache holds the url or pattern, otherwise no. Exactly one of
     * url and urlPattern must be given; with both or neither nothing is started, and an empty
     * urlPattern is never looked up and leads to no.
     */
    private void testClientCache()
    {
        String url = ( String ) this.params.get( "url" );


      //ajouter le Pattern url
      String urlPattern = ( String ) this.params.get( "urlPattern" );


        String yes = ( String ) this.params.get( "yes" );
        String no = ( String ) this.params.get( "no" );
        String refToStart = no; //Initialisation a No

        if (((url != null)&&(urlPattern == null))||((url == null )&&(urlPattern != null))) { 
            if (url != null) {
                if (ResponseCache.getInstance().isCached(url, null)) {
                    refToStart = yes;
                }
            } else {
                if (urlPattern.compareTo("") != 0) {
                   if (ResponseCache.getInstance().isCached(null, urlPattern)) {
                        refToStart = yes;
                   }

                }
            }

            // startNode may receive null when the chosen yes or no parameter was not given; any
            // exception is ignored.
            try {
                this.host.startNode( refToStart );
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Removes cache entries for one url or for a url pattern under the same exactly-one rule as
     * testClientCache; an empty pattern removes nothing.
     */
    private void clearClientCache()
    {
        String url = ( String ) this.params.get( "url" );
      //ajouter le Pattern url
      String urlPattern = ( String ) this.params.get( "urlPattern" );


        if (((url!=null) && (urlPattern == null ))|| ((url == null) && (urlPattern != null)))
        {
            if (url != null)
                ResponseCache.getInstance().removeEntries(url,null);
            else
            {
                if (urlPattern.compareTo("") != 0)
                {
                  ResponseCache.getInstance().removeEntries(null,urlPattern);
                }
              }
            
        }
    }

    /**
     * Maps mode to a byte strategy id: PRIORITY_BASED 0, OLDEST_QUEUED_FIRST 1,
     * LEAST_FREQUENTLY_QUEUED_FIRST 2, MOST_FREQUENTLY_QUEUED_FIRST 3, MOST_RECENTLY_QUEUED_FIRST
     * 4; any other name falls back to 1. Without mode the strategy is not changed.
     */
    private void setClientCacheQueueStrategy()
    {
        String strategy = ( String ) this.params.get( "mode" );
        String priorityFlag = ( String ) this.params.get( "prioritize" );
        int strategyId;
        int priorityFlagId;

        // prioritize yields 0 when absent or exactly NONE and 1 for any other value, including
        // lower-case none.
        if( priorityFlag == null ) {
            priorityFlagId = 0;
        } else if( priorityFlag.equals( "NONE" ) ) {
            priorityFlagId = 0;
        } else {
            priorityFlagId = 1;
        }

        if( strategy != null ) {
            if( strategy.equals("PRIORITY_BASED")) {
                strategyId = 0;
            } else if( strategy.equals( "OLDEST_QUEUED_FIRST" ) ) {
                strategyId = 1;
            } else if( strategy.equals( "LEAST_FREQUENTLY_QUEUED_FIRST" ) ) {
                strategyId = 2;
            } else if( strategy.equals( "MOST_FREQUENTLY_QUEUED_FIRST" ) ) {
                strategyId = 3;
            } else if( strategy.equals( "MOST_RECENTLY_QUEUED_FIRST" ) ) {
                strategyId = 4;
            } else {
                strategyId = 1;
            }

            CacheQueueManager.getInstance().setStrategy( ( byte ) strategyId, ( byte ) priorityFlagId );
        }
    }

    /**
     * Switches queue activity only for exactly ON or OFF; other values, including lower case, are
     * ignored.
     */
    private void setClientCacheQueueActivity()
    {
        String activity = ( String ) this.params.get( "status" );

        if( activity != null ) {
            if( activity.equals( "ON" ) ) {
              CacheQueueManager.getInstance().setActivity( true );
            } else if( activity.equals( "OFF" ) ) {
              CacheQueueManager.getInstance().setActivity( false );
            }
        }
    }

    /**
     * Removes one queued url or every item matching a pattern; exactly one of url and urlPattern
     * must be present, and an empty pattern removes nothing.
     */
    private void clearClientCacheQueue()
    {
        String urlKey = ( String ) this.params.get( "url" );

      //ajouter le Pattern url
      String urlPattern = ( String ) this.params.get( "urlPattern" );

            if (((urlKey!=null) && (urlPattern == null ))|| ((urlKey == null) && (urlPattern != null)))
        {
            if (urlKey != null)
            CacheQueueManager.getInstance().removeItem( urlKey );
            else
            {
                if (urlPattern.compareTo("") != 0)
                {
                  CacheQueueManager.getInstance().removePattern(urlPattern);
                }
              }
    }
       }

    /**
     * Starts yes when the url or pattern is queued and no otherwise; the early return for missing
     * yes and no applies only inside the exactly-one branch.
     */
    private void testClientCacheQueue()
    {
        String url = ( String ) this.params.get( "url" );
      //ajouter le Pattern url
      String urlPattern = ( String ) this.params.get( "urlPattern" );

        String yes = ( String ) this.params.get( "yes" );
        String no = ( String ) this.params.get( "no" );
        String refToStart = no; //Initialisation

              if (((url!=null) && (urlPattern == null ))|| ((url == null) && (urlPattern != null)))
        {
                if( ( yes == null ) && ( no == null ) ) {
                  return;
                }

                if (url!= null)
            {
                  if( CacheQueueManager.getInstance().isQueued( url ) ) {
                refToStart = yes;
              }
            }
              else
              {
                if (urlPattern.compareTo("") != 0)
                {
                  if( CacheQueueManager.getInstance().isQueuedPattern( urlPattern ) ) {
                refToStart = yes;
              }
             }

            }
        }

            // Runs whether or not the queue was checked, so the default no is started when url and
            // urlPattern do not meet the exactly-one rule.
            try {
                this.host.startNode( refToStart );
            } catch( Exception e ) {
            }
            }

    /**
     * Queues urlSource for caching under urlKey, which defaults to urlSource. Missing options take
     * defaults: TTL 0, permanent FALSE, replace TRUE, priority and queuePriority 128. Nothing is
     * queued without urlSource.
     */
    private void addCacheQueueItem()
    {
        String urlKey = ( String ) this.params.get( "urlKey" );
        String urlSource = ( String ) this.params.get( "urlSource" );
        String ttl = ( String ) this.params.get( "TTL" );
        String permanent = ( String ) this.params.get( "permanent" );
        String invalidation = ( String ) this.params.get( "replace" );
        String priority = ( String ) this.params.get( "priority" );
        String queuePriority = ( String ) this.params.get( "queuePriority" );
        long ttlValue = 0;
        int priorityValue = 128;
        int queuePriorityValue = 128;
        boolean permActivity = true;
        boolean invalActivity = true;

        if( ttl == null ) {
            ttl = "0";
        }

        if( permanent == null ) {
            permanent = "FALSE";
        }

        if( invalidation == null ) {
            invalidation = "TRUE";
        }

        if( priority == null ) {
            priority = "128";
        }

        if( queuePriority == null ) {
            queuePriority = "128";
        }

        if( urlSource != null ) {
            if( urlKey == null ) {
                urlKey = urlSource;
            }

            // An unparseable number keeps the numeric default set above: a TTL of abc gives
            // ttlValue 0 and a priority of high gives 128.
            try {
                ttlValue = Long.parseLong( ttl );
            } catch( NumberFormatException e ) {
                // Do nothing
            }

            try {
                priorityValue = Integer.parseInt( priority );
            } catch( NumberFormatException e ) {
                // Do nothing
            }

            try {
                queuePriorityValue = Integer.parseInt( queuePriority );
            } catch( NumberFormatException e ) {
                // Do nothing
            }

            // Only the exact string FALSE turns a flag off; any other value, such as false or NO,
            // leaves it true.
            if( permanent.equals( "FALSE" ) ) {
                permActivity = false;
            }

            if( invalidation.equals( "FALSE" ) ) {
                invalActivity = false;
            }

            CacheQueueManager.getInstance().addItem( urlSource, urlKey, ttlValue, permActivity,
                    invalActivity, priorityValue, queuePriorityValue );
        }
    }

    /**
     * number names a node whose text is the number to dial. onSuccess starts only when dialPhone
     * returns true; a missing number, missing text or any exception leaves onError.
     */
    private void call()
    {
        String number = ( String ) this.params.get( "number" );
        String onSuccess = ( String ) this.params.get( "onSuccess" );
        String onError = ( String ) this.params.get( "onError" );
        String nextToStart = onError;
        boolean success = false;

        try {
            if( number != null ) {
                number = this.host.getTextContent( number );

                if( number != null ) {
                    success = this.deviceControl.dialPhone( number );
                }
            }

            if( success == true ) {
                nextToStart = onSuccess;
            }
        } catch( Exception e ) { }

        try {
            this.host.startNode( nextToStart );
        } catch( Exception e ) {
        }
    }

    /**
     * Binds the audiovolume node to a progress bar with source code 2, maximum 100, refresh 0 and
     * mode 0; code 2 is also what linkNodeToLevel uses for volume.
     */
    private void linkNodeToDeviceInfo()
    {
            String audiovolume = ( String )this.params.get( "audiovolume" );

        if( audiovolume != null ) {
            try {
                this.host.setProgressBar( audiovolume, null, ( byte ) 2, 100, 0, ( byte ) 0, null );
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Translates the source name into a progress-bar source code and binds the target node to it.
     * Unknown names leave -1 and end without effect; the three pipe byterate names share code 15.
     */
    private void linkNodeToLevel()
    {
        String source = ( String ) this.params.get( "source" );
        int src = -1;

        if( source == null ) {
            return;
        }

        if( source.equals( "volume" ) ) {
            src = 2;
        } else if( source.equals( "memory" ) ) {
            src = 3;
        } else if( source.equals( "cache" ) ) {
            src = 6;
        } else if( source.equals( "text.direction.top_to_bottom" ) ) {
            src = 7;
        } else if( source.equals( "text.direction.bottom_to_top" ) ) {
            src = 8;
        } else if( source.equals( "text.direction.left_to_right" ) ) {
            src = 9;
        } else if( source.equals( "text.direction.right_to_left" ) ) {
            src = 10;
        } else if( source.equals( "brightness" ) ) {
            src = 11;
        } else if( source.equals( "mediatime" ) ) {
            src = 12;
        } else if( source.equals( "network" ) ) {
            src = 13;
        } else if( source.equals( "battery" ) ) {
            src = 14;
        } else if( ( source.equals( "pipe.CURRENT.byterate" ) )
                || ( source.equals( "pipe.CURRENT.byterate.HTTP" ) )
                || ( source.equals( "pipe.CURRENT.byterate.file" ) ) ) {
            src = 15;
        } else if( source.equals( "pointer_x" ) ) {
            src = 16;
        } else if( source.equals( "pointer_y" ) ) {
            src = 17;
        }

        //
        // Only recognized sources can be linked.
        //
        if( src != -1 ) {
            String medId = ( String ) this.params.get( "sourceID" );
            String target = ( String ) this.params.get( "target" );
            String mode = ( String ) this.params.get( "mode" );
            String recalc = ( String ) this.params.get( "refresh" );

            if( target != null ) {
                int refresh = -1;
                byte m = 1;

                // refresh: max in any case gives 0, a number is used as given, and an absent or
                // unparseable value gives -1; refresh=250 yields 250.
                if( recalc != null ) {
                    try {
                        if( recalc.toLowerCase().equals( "max" ) ) {
                            refresh = 0;
                        } else {
                            refresh = Integer.parseInt( recalc );
                        }
                    } catch( NumberFormatException e ) {
                        refresh = -1;
                    }
                }

                // Compared case-insensitively: absent or relative gives 1, absolute 0, maximum 2;
                // any other string keeps the default 1.
                if( ( mode == null ) || mode.toLowerCase().equals( "relative" ) ) {
                    m = 1;
                } else if( mode.toLowerCase().equals( "absolute" ) ) {
                    m = 0;
                } else if( mode.toLowerCase().equals( "maximum" ) ) {
                    m = 2;
                }

                try {
                    Object agent = null;

                    // Only the network and battery sources get a sensor opened on the platform;
                    // for every other source the agent passed on is null.
                    if( src == 13 ) {
                        agent = this.deviceControl.openSensor( "network_field_intensity", 1 );
                    }

                    if( src == 14 ) {
                        agent = this.deviceControl.openSensor( "battery_charge", 1 );
                    }

                    // Every source gets maximum 100; any exception, including one from opening a
                    // sensor, is ignored.
                    this.host.setProgressBar( target, medId, (byte) src, 100, refresh, m, agent );
                } catch( Exception e ) {
                }
            }
        }
    }

    /**
     * Either cancels the current upload when stop is present, or starts one. fileName, fileType
     * and destURL are all required; callbacks, progress target, segment size and resume settings
     * are optional.
     */
    private void uploadFile()
    {
        String action = ( String ) this.params.get( "stop" );
        FileUploader uploader = FileUploader.create( this.host, this.deviceControl );

        if( action != null ) {
            uploader.cancel();
            return;
        }

        String filename = ( String ) this.params.get( "fileName" );
        String mapping = ( String ) this.params.get( "fileType" );
        String url = ( String ) this.params.get( "destURL" );
        String onBegin = ( String ) this.params.get( "onBegin" );
        String onSuccess = ( String ) this.params.get( "onSuccess" );
        String onError = ( String ) this.params.get( "onError" );
      String progress = ( String )this.params.get( "progressTarget" );
      String sizeStr = ( String )this.params.get( "segmentSize" );
      int size = -1;

      // segmentSize, when given, must be a positive integer; 0, -5 or abc start onError and return
      // before any upload starts. Without it size stays -1.
      if( sizeStr != null ) {
        try {
          size = Integer.parseInt( sizeStr );
        } catch( NumberFormatException e ) {
          try {
                        this.host.startNode( onError );
                    } catch( Exception ee ) {}
          return;
        }
        if( size <= 0 ) {
          try {
                        this.host.startNode( onError );
                    } catch( Exception ee ) {}
          return;
        }
      }
      String resumable = ( String )this.params.get( "resume" );
      String ttlStr = ( String )this.params.get( "resumeTTL" );
      long ttl = -1;

      // resumeTTL must be positive: 0, negative or unparseable values all become -1, the same as
      // when it is absent.
      if( ttlStr != null ) {
        try {
          ttl = Long.parseLong( ttlStr );
        } catch( NumberFormatException e ) {
          ttl = -1;
        }
        if( ttl <= 0 ) {
          ttl = -1;
        }
      }
      String onResume = ( String )this.params.get( "onResume" );

        if( ( filename != null ) && ( mapping != null ) && ( url != null ) ) {
            // Callback positions are fixed by this array: onBegin, onSuccess, a null slot,
            // onError, progress target, onResume.
            uploader.start( filename, mapping, url, new String[] {
              onBegin, onSuccess, null, onError, progress, onResume
            }, size, resumable, ttl );
        }
    }

    /**
     * Replaces the source of a media node and then starts onChange, or onError when setSourceMedia
     * throws an exception or runs out of memory. media and source are both required, otherwise
     * nothing is started.
     */
    private void setMediaSource()
    {
        String medId = ( String ) this.params.get( "media" );
        String sourceId = ( String ) this.params.get( "source" );
        String nextIdStart = ( String ) this.params.get( "onChange" );
        String errIdStart = ( String ) this.params.get( "onError" );

        if( ( medId != null ) && ( sourceId != null ) ) {
            try {
                this.host.setSourceMedia( medId, sourceId );
            } catch( Exception e ) {
                nextIdStart = errIdStart;
            } catch( OutOfMemoryError f ) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
                // reach the error node.
                nextIdStart = errIdStart;
            }

            try {
                this.host.startNode( nextIdStart );
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Sets a media source from url with no follow-up nodes; failures are ignored.
     */
    private void setAvMedia()
    {
        String medId = ( String ) this.params.get( "id" );
        String url = ( String ) this.params.get( "url" );

        if( ( medId != null ) && ( url != null ) ) {
            try {
                this.host.setSourceMedia( medId, url );
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Loads a bitmap into a media node and picks the follow-up by outcome: success leaves the next
     * node null, a thrown exception selects onContentError and running out of memory selects
     * onMemoryError.
     */
    private void setBitmapMedia()
    {
        String medId = ( String ) this.params.get( "id" );
        String fileName = ( String ) this.params.get( "fileName" );
        String onMemoryError = ( String ) this.params.get( "onMemoryError" );
        String onContentError = ( String ) this.params.get( "onContentError" );
        String nextIdStart = null;

        if( ( medId != null ) && ( fileName != null ) ) {
            try {
                this.host.setSourceMedia( medId, fileName );
            } catch( Exception e ) {
                nextIdStart = onContentError;
            } catch( OutOfMemoryError f ) {
                nextIdStart = onMemoryError;
            }

            try {
                this.host.startNode( nextIdStart );
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Checks that a variable or filter name starts with a letter or an
     * underscore and contains only letters, digits and underscores.
     */
    private static boolean isValidName( String name )
    {
        // Lower-casing first lets upper-case letters pass the letter check; an empty name skips
        // the loop and is accepted.
        int index = 0;
        String lower = name.toLowerCase();

        while( index < lower.length() ) {
            char current = lower.charAt( index++ );

            // index has already been advanced, so index 1 means the first character. Examples: _a1
            // and Name are valid, 1a fails here and a-b fails on the hyphen below.
            if( ( index == 1 ) && ( "abcdefghijklmnopqrstuvwxyz_".indexOf( current ) == -1 ) ) {
                return false;
            }

            if( ( "abcdefghijklmnopqrstuvwxyz_".indexOf( current ) == -1 )
                    && ( "1234567890".indexOf( current ) == -1 ) ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Registers one handler per space-separated target. With targets and pipe given, a pipe event
     * is registered with an empty source and the method returns; otherwise a text-direction event
     * needs a source. name is required and other events are ignored.
     */
    private void registerEvent()
    {
        String eventName = ( String ) this.params.get( "name" );
        String source = ( String ) this.params.get( "source" );
        String targetsName = ( String ) this.params.get( "targets" );
        String pipe = ( String ) this.params.get( "pipe" );
        // split returns an empty array for a null targets value, so the loops below then register
        // nothing.
        String[] targets = split( targetsName, " " );
        int i;

        if( eventName == null ) {
            return;
        }

        if( ( targetsName != null ) && ( pipe != null ) ) {
            if( PipeEventManager.getInstance().isPipeEvent( eventName ) ) {
                for( i = 0; i < targets.length; i++ ) {
                    PipeEventManager.getInstance().addEvent(
                            new EventRegistration( eventName, "", targets[ i ] ) );
                }

                return;
            }
        }

        if( ( PipeEventManager.getInstance().isTextDirectionEvent( eventName ) )
                && ( source != null ) ) {
            for( i = 0; i < targets.length; i++ ) {
                PipeEventManager.getInstance().addEvent(
                        new EventRegistration( eventName, source, targets[ i ] ) );
            }
        }
    }

    /**
     * Removes a handler only for the eight text.direction events listed; name, source and targets
     * are all required, and targets is passed whole rather than split at spaces as registerEvent
     * does.
     */
    private void unregisterEvent()
    {
        String eventName = ( String ) this.params.get( "name" );
        String source = ( String ) this.params.get( "source" );
        String targetsName = ( String ) this.params.get( "targets" );

        if( ( eventName == null ) || ( targetsName == null ) || ( source == null ) ) {
            return;
        }

        if( ( eventName.equals( "text.direction.right_off" ) )
                || ( eventName.equals( "text.direction.right_on" ) )
                || ( eventName.equals( "text.direction.left_off" ) )
                || ( eventName.equals( "text.direction.left_on" ) )
                || ( eventName.equals( "text.direction.top_off" ) )
                || ( eventName.equals( "text.direction.top_on" ) )
                || ( eventName.equals( "text.direction.bottom_off" ) ) 
                || ( eventName.equals( "text.direction.bottom_on" ) ) ) {
            PipeEventManager.getInstance().removeHandler(
                    new EventRegistration( eventName, source, targetsName ) );
        }
    }

    /**
     * Removes, for one source, the handlers named in the space-separated targets list; both
     * parameters are required.
     */
    private void unregisterAllEvents()
    {
        String source = ( String ) this.params.get( "source" );
        String handlersName = ( String ) this.params.get( "targets" );
        String[] handlers;

        if( ( source != null ) && ( handlersName != null ) ) {
            handlers = split( handlersName, " " );
            PipeEventManager.getInstance().removeHandlers( source, handlers );
        }
    }

  /**
   * Also called by reset; drops every handler held by the pipe event manager.
   */
  private static void clearEvents() {
    PipeEventManager.getInstance().clearHandlers();
  }

    /**
     * Sets the application language from code; an absent code leaves it unchanged.
     */
    private void setApplicationLanguage()
    {
        String lang = ( String ) this.params.get( "code" );

        if( lang != null ) {
            this.host.setApplicationLanguage( lang );
        }
    }

    /**
     * Writes the host language into the node named by DEF; failures are ignored.
     */
    private void getSystemLanguage()
  {
    String langDef = ( String )this.params.get( "DEF" );

    if( langDef != null ) {
      try {
        this.host.setTextContent( langDef, this.host.getLanguage() );
      } catch( Exception e ) {
      }
    }
  }

    /**
     * Writes host.getApplicationLanguage into the node named by DEF; failures are ignored.
     */
    private void getApplicationLanguage()
    {
        String langDef = ( String ) this.params.get( "DEF" );

        if( langDef != null ) {
            try {
                this.host.setTextContent( langDef, this.host.getApplicationLanguage() );
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Starts each space-separated adaptation node only when width and height equal the screen size
     * exactly. A non-numeric width or height throws inside the try and nothing starts; a failing
     * startNode stops the remaining nodes.
     */
    private void adaptToScreenSize()
    {
        String width = ( String ) this.params.get( "width" );
        String height = ( String ) this.params.get( "height" );
        String adaptation = ( String ) this.params.get( "adaptation" );
        String[] adaptations = null;

        if( adaptation != null ) {
            adaptations = split( adaptation, " " );
        }

        if( ( width != null ) && ( height != null ) && ( adaptations != null ) ) {
            try {
                if( ( Integer.parseInt( width ) == this.deviceControl.getScreenWidth() )
                        && ( Integer.parseInt( height ) == this.deviceControl.getScreenHeight() ) ) {
                    for( int i = 0; i < adaptations.length; i++ ) {
                        this.host.startNode( adaptations[ i ] );
                    }
                }
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Each reading may come back as an Integer of bytes, written as whole KiB by shifting right 10
     * bits so 204800 becomes 200, or as a String written unchanged. Any other type writes nothing,
     * and an exception ends the remaining writes.
     */
    private void getCacheUsage( Hashtable params )
    {
        String usedCache = ( String ) params.get( "usedCache" );
        String freeCache = ( String ) params.get( "freeCache" );
        String totalCache = ( String ) params.get( "totalCache" );

        try {
            if( usedCache != null ) {
                Object obj = ResponseCache.getInstance().getUsedSize();
                if( obj instanceof Integer ) {
                    this.host.setTextContent( usedCache, new StringBuffer().append( ( ( Integer ) obj ).intValue() >> 10 ).append( "" ).toString() );
                }
                if( obj instanceof String ) {
                    this.host.setTextContent( usedCache, ( String ) obj );
                }
            }

            if( freeCache != null ) {
                Object obj = ResponseCache.getInstance().getFreeSpace();
                if( obj instanceof Integer ) {
                    this.host.setTextContent( freeCache, new StringBuffer().append( ( ( Integer ) obj ).intValue() >> 10 ).append( "" ).toString() );
                }
                if( obj instanceof String ) {
                    this.host.setTextContent( freeCache, ( String ) obj );
                }
            }

            if( totalCache != null ) {
                Object obj = ResponseCache.getInstance().getTotalSize();
                if( obj instanceof Integer ) {
                    this.host.setTextContent( totalCache, new StringBuffer().append( ( ( Integer ) obj ).intValue() >> 10 ).append( "" ).toString() );
                }
                if( obj instanceof String ) {
                    this.host.setTextContent( totalCache, ( String ) obj );
                }
            }
        } catch( Exception e ) {
        }
    }

    /**
     * Asks the cache for request KiB: the value is shifted left 10 bits, so 64 becomes 65536
     * bytes. The returned capacity is written unshifted into reservation, and onSuccess runs only
     * when it equals the requested byte count, otherwise onError. A missing or non-numeric request
     * does nothing.
     */
    private void reserveCache()
    {
        String size = ( String ) this.params.get( "request" );
        String reserved = ( String ) this.params.get( "reservation" );
        String onSuccess = ( String ) this.params.get( "onSuccess" );
        String onError = ( String ) this.params.get( "onError" );
        int result;

        try {
            if( size == null ) {
                return;
            }

            result = ResponseCache.getInstance().setCapacity( Integer.parseInt( size ) << 10 );

            if( reserved != null ) {
                this.host.setTextContent( reserved, new StringBuffer().append( "" ).append( result ).toString() );
            }

            // Example: request 64 asks for 65536; a returned 32768 writes 32768 into reservation
            // and starts onError.
            if( result != Integer.parseInt( size ) << 10 ) {
                if( onError != null ) {
                    this.host.startNode( onError );
                }
            } else {
                if( onSuccess == null ) {
                    return;
                }

                this.host.startNode( onSuccess );
            }
        } catch( Exception e ) {
        }
    }

    /**
     * Each flag is true only for the exact string TRUE; all three reach cleanup, so absent
     * parameters become false.
     */
    private void cleanRmsData()
    {
      String savedRms = ( String )this.params.get( "saved" );
      String cacheRms = ( String )this.params.get( "cached" );
      String sckRms = ( String )this.params.get( "sck" );

      boolean saved   = false;
      boolean cache   = false;
      boolean sck     = false;

      if( savedRms != null ) {
        if( savedRms.equals( "TRUE" ) ) {
          saved = true;
        }
      }
      if( cacheRms != null ) {
        if( cacheRms.equals( "TRUE" ) ) {
          cache = true;
        }
      }
      if( sckRms != null ) {
        if( sckRms.equals( "TRUE" ) ) {
          sck = true;
        }
      }

      ResponseCache.getInstance().cleanup( saved, cache, sck );
    }

    /**
     * Maps mode to byte ids 0 to 8 in the order tested below; unlike the queue strategy, an
     * unknown mode returns with no change. preserve is true only for PERMANENT and false for NONE,
     * absent or any other value.
     */
    private void setClientCacheCleaningStrategy()
    {
        String strategy = ( String ) this.params.get( "mode" );
        String prevention = ( String ) this.params.get( "preserve" );
        byte strategyId;
        boolean preventionActivity = false;
        ResponseCache instance = ResponseCache.getInstance();

        if( strategy != null ) {
            if( strategy.equals( "PRIORITY_BASED" ) ) {
                strategyId = 0;
            } else if( strategy.equals( "OLDEST_STORED_FIRST" ) ) {
                strategyId = 1;
            } else if( strategy.equals( "LAST_STORED_FIRST" ) ) {
                strategyId = 2;
            } else if( strategy.equals( "LEAST_FREQUENTLY_ACCESSED_FIRST" ) ) {
                strategyId = 3;
            } else if( strategy.equals( "MOST_FREQUENTLY_ACCESSED_FIRST" ) ) {
                strategyId = 4;
            } else if( strategy.equals( "LEAST_RECENTLY_ACCESSED_FIRST" ) ) {
                strategyId = 5;
            } else if( strategy.equals( "MOST_RECENTLY_ACCESSED_FIRST" ) ) {
                strategyId = 6;
            } else if( strategy.equals( "BIGGEST_FIRST" ) ) {
                strategyId = 7;
            } else if( strategy.equals( "SMALLEST_FIRST" ) ) {
                strategyId = 8;
            } else {
                return;
            }

            if( prevention != null ) {
                if( prevention.equals( "NONE" ) ) {
                    preventionActivity = false;
                } else if( prevention.equals( "PERMANENT" ) ) {
                    preventionActivity = true;
                }
            }

            instance.setCleaningStrategy( strategyId, preventionActivity );
        }
    }

    /**
     * Sets the name only when it is given.
     */
    private void setApplicationName() {
        String name = ( String ) this.params.get( "name" );

        if( name != null ) {
            this.host.setApplicationName( name );
        }
    }

    /**
     * An empty name is not written, so the target keeps its old text; a null name throws inside
     * the try and is ignored.
     */
    private void getApplicationName() {
        String target = ( String ) this.params.get( "target" );
        String name = null;

        if( target != null ) {
            try {
                name = this.host.getApplicationName();

                if( !name.equals( "" ) ) {
                    this.host.setTextContent( target, name );
                }
            } catch( Exception e ) {
            }
        }
    }

    /**
     * The version string is passed as given; absent leaves it unchanged.
     */
    private void setApplicationVersion() {
        String version = ( String ) this.params.get( "version" );

        if( version != null ) {
            this.host.setApplicationVersion( version );
        }
    }

    /**
     * Same rules as getApplicationName: an empty version is not written and a null one is ignored.
     */
    private void getApplicationVersion() {
        String target = ( String ) this.params.get( "target" );
        String version = null;

        if( target != null ) {
            try {
                version = this.host.getApplicationVersion();

                if( !version.equals( "" ) ) {
                    this.host.setTextContent( target, version );
                }
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Writes the platform's getVersion string into target; failures are ignored.
     */
    private void getRmeVersion() {
        String target = ( String ) this.params.get( "target" );

        if( target != null ) {
            try {
                this.host.setTextContent( target, this.deviceControl.getVersion() );
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Registers the comma-separated parameter names to post with the action url; both are
     * required, and split trims the names and drops empty spans.
     */
    private void setActionPost() {
        String url = ( String ) this.params.get( "action" );
        String paramsList = ( String ) this.params.get( "paramToPostNames" );
        String[] params;

        if( ( url != null ) && ( paramsList != null ) ) {
            params = split( paramsList, "," );
            this.host.addNodeItems( url, params );
        }
    }

    /**
     * FPS given as DEFAULT or as something unparseable sets 25; a number is passed unchecked, so 0
     * or negative values reach setFrameRate. Without FPS the rate is not touched.
     */
    private void configureExecutionModel() {
        String fpsStr = ( String ) this.params.get( "FPS" );
        int fps = 25;

        if( fpsStr != null ) {
            if( fpsStr.equals( "DEFAULT" ) ) {
                fps = 25;
            } else {
                try {
                    fps = Integer.parseInt( fpsStr );
                } catch( NumberFormatException f ) {
                    fps = 25;
                }
            }

            this.host.setFrameRate( fps );
        }
    }

    /**
     * Captures a still through the media probe into the target node, which must exist. On success
     * the capture result is written into the url node before onSuccess starts; otherwise onError
     * starts.
     */
    private void cameraCapture() {
        String target = ( String ) this.params.get( "target" );
        String urlTarget = ( String ) this.params.get( "url" );
        String onSuccess = ( String ) this.params.get( "onSuccess" );
        String onError = ( String ) this.params.get( "onError" );
        String[] results = new String[ 1 ];
        boolean success;

        if( target != null ) {
            Node node = this.host.findNode( target );

            if( node == null ) {
                return;
            }
        } else {
            return;
        }

        this.mediaProbe = MediaProbe.getInstance( this.host, this.deviceControl );
        success = this.mediaProbe.capture( target, results );

        try {
            if( success ) {
                this.host.setTextContent( urlTarget, results[ 0 ] );
                this.host.startNode( onSuccess );
            } else {
                this.host.startNode( onError );
            }
        } catch( Exception e ) {
        }
    }

    /**
     * Starts recording into the target node and, on success, keeps the url node and the recording
     * result for cameraStopVideo. The callbacks are saved before the target check, so they are
     * kept even when the node is missing.
     */
    private void cameraVideo() {
        String target = ( String ) this.params.get( "target" );
        String urlTarget = ( String ) this.params.get( "url" );
        String onRecord = ( String ) this.params.get( "onRecord" );
        String onSuccess = ( String ) this.params.get( "onSuccess" );
        String onError = ( String ) this.params.get( "onError" );
        String[] results = new String[ 1 ];
        boolean success;

        if( onSuccess != null ) {
            this.recordOnSuccess = onSuccess;
        }

        if( onError != null ) {
            this.recordOnError = onError;
        }

        if( target != null ) {
            Node node = this.host.findNode( target );

            if( node == null ) {
                return;
            }
        } else {
            return;
        }

        this.mediaProbe = MediaProbe.getInstance( this.host, this.deviceControl );
        success = this.mediaProbe.startRecording( target, results );

        if( success ) {
            this.recordTargets = new String[ 2 ];
            this.recordTargets[ 0 ] = urlTarget;
            this.recordTargets[ 1 ] = results[ 0 ];

            try {
                this.host.startNode( onRecord );
            } catch( Exception e ) {
            }
        } else {
            try {
                this.host.startNode( onError );
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Stops the recording on target; on success the saved result is written into the saved url
     * node and recordOnSuccess starts, otherwise recordOnError starts. The saved pair is used once
     * and then cleared.
     */
    private void cameraStopVideo() {
        String target = ( String ) this.params.get( "target" );
        boolean success;

        if( target != null ) {
            Node node = this.host.findNode( target );

            if( node == null ) {
                return;
            }
        } else {
            return;
        }

        this.mediaProbe = MediaProbe.getInstance( this.host, this.deviceControl );
        success = this.mediaProbe.stopRecording( target );

        try {
            if( success ) {
                if( this.recordTargets != null ) {
                    try {
                        this.host.setTextContent( this.recordTargets[ 0 ], this.recordTargets[ 1 ] );
                    } catch( Exception e ) {
                    }

                    this.recordTargets = null;
                }

                this.host.startNode( this.recordOnSuccess );
            } else {
                this.host.startNode( this.recordOnError );
            }
        } catch( Exception e ) {
        }
    }

    /**
     * Asks the platform for one metadata field of a file; the answer arrives later through
     * onMetadataResult. Scene names such as ARTIST map to platform keys such as author; names not
     * listed are passed as given.
     */
    private void mediaGetMetadata() {
        if( this.metadataRequested ) {
            return;
        }

        this.metadataRequested = true;

        String filename = ( String ) this.params.get( "fileName" );
        String name = ( String ) this.params.get( "name" );

        // Stored in fields because these nodes are needed when the result arrives, not now.
        this.metadataTarget = ( String ) this.params.get( "target" );
        this.metadataOnSuccess = ( String ) this.params.get( "idS" );
        this.metadataOnError = ( String ) this.params.get( "idH" );

        if( ( filename != null ) && ( name != null ) ) {
            if( name.equals( "ARTIST" ) ) {
                name = "author";
            } else if( name.equals( "TITLE" ) ) {
                name = "title";
            } else if( name.equals( "ALBUM" ) ) {
                name = "album";
            } else if( name.equals( "YEAR" ) ) {
                name = "date";
            } else if( name.equals( "COMMENT" ) ) {
                name = "comment";
            } else if( name.equals( "TRACK" ) ) {
                name = "track_number";
            } else if( name.equals( "GENRE" ) ) {
                name = "genre";
            } else if( name.equals( "DURATION" ) ) {
                name = "duration";
            } else if( name.equals( "COMPOSER" ) ) {
                name = "composer";
            } else if( name.equals( "IMAGE" ) ) {
                name = "image";
            } else if( name.equals( "URL" ) ) {
                name = "url";
            }

            this.deviceControl.requestMetadata( filename, name );
        } else {
          // The guard is released before onError starts, so a new request can be made from the
          // error branch.
          this.metadataRequested = false;
            try {
                this.host.startNode( this.metadataOnError );
            } catch( Exception e ) {
            }
        }
    }

  /**
   * Completes the pending request: writes value into the stored target, starts idS for a non-null
   * value or idH for null, and finally releases the guard. It does not check ready.
   */
  public final void onMetadataResult( String value ) {
        try {
            this.host.setTextContent( this.metadataTarget, value );
        } catch( Exception e ) {
        }

        try {
            if( value != null ) {
                this.host.startNode( this.metadataOnSuccess );
            } else {
                this.host.startNode( this.metadataOnError );
            }
        } catch( Exception e ) {
        }

        this.metadataRequested = false;
    }

    /**
     * Passes mode and the integer value to the host; a non-numeric value is ignored.
     */
    private void setBrightness() {
        String mode = ( String ) this.params.get( "mode" );
        String value = ( String ) this.params.get( "value" );

        if( ( mode != null ) && ( value != null ) ) {
            try {
                this.host.adjustBrightness( mode, Integer.parseInt( value ) );
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Parses colorKey as hexadecimal and subtracts 0x01000000 before setting the background:
     * 1FF0000 gives 33488896 - 16777216 = 16711680, and FF0000 gives -65536.
     */
    private void configureAvEngine() {
        String colorKeyStr = ( String ) this.params.get( "colorKey" );
        int colorKey;

        if( colorKeyStr != null ) {
            try {
                colorKey = Integer.parseInt( colorKeyStr, 16 );
                colorKey = colorKey - 0x01000000;
                this.host.setBackgroundColor( colorKey );
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Launches the package url, quitting only for the exact value YES, with an absent quit counted
     * as NO; onSuccess or onFailure follows the result of launchUrl.
     */
    private void installApp() {
        String packageUrl = ( String ) this.params.get( "package" );
        String quit = ( String ) this.params.get( "quit" );
        String onSuccess = ( String ) this.params.get( "onSuccess" );
        String onFailure = ( String ) this.params.get( "onFailure" );

        boolean success;

        if( packageUrl != null ) {
            if( quit == null ) {
                quit = "NO";
            }

            success = this.host.launchUrl( packageUrl, quit.equals( "YES" ) );

            try {
                if( success ) {
                    this.host.startNode( onSuccess );
                } else {
                    this.host.startNode( onFailure );
                }
            } catch( Exception e ) {
            }
        }
    }

    /**
     * pipe is only checked for presence; the host stops its pipe whatever the value names.
     */
    private void closePipe() {
        String pipe = ( String ) this.params.get( "pipe" );

        if( pipe != null ) {
            this.host.stopPipe();
        }
    }

    /**
     * All four parameters are required, though pipe and mode are only checked for presence. Both
     * numbers are parsed before the monitor is touched, so a bad value leaves it unchanged, and
     * the fields are set before startMonitoring.
     */
    private void setPipePerformanceControl() {
        String floorBandwidth = ( String ) this.params.get( "floorbandwidth" );
        String threshold = ( String ) this.params.get( "threshold" );
        String pipe = ( String ) this.params.get( "pipe" );
        String mode = ( String ) this.params.get( "mode" );
        long duration = 0;
        int floorBytes;

        if( ( floorBandwidth != null ) && ( threshold != null ) && ( pipe != null )
                && ( mode != null ) ) {
            try {
                floorBytes = Integer.parseInt( floorBandwidth );
                duration = Long.parseLong( threshold );
                NetworkThroughputMonitor.getInstance().floorBandwidth = floorBytes;
                NetworkThroughputMonitor.getInstance().minTimeout = duration;
                NetworkThroughputMonitor.getInstance().startMonitoring();
            } catch( Exception f ) {
            }
        }
    }

  /**
   * Starts text input on target with onSubmit and onChange. When the host throws with the exact
   * unsupported message, onNoSupport starts; other failures are ignored.
   */
  private void startInputText() {
      String target = ( String )this.params.get( "target" );
      String onSubmit = ( String )this.params.get( "onSubmit" );
      String onCancel = ( String )this.params.get( "onCancel" );
      String onNoSupport = ( String )this.params.get( "onNoSupport" );
      String onChange = ( String )this.params.get( "onChange" );
      String background = ( String )this.params.get( "background" );

        if( target != null ) {
            try {
                this.host.startInputText( target, onSubmit, onChange );
            } catch( Exception e ) {
                if( e.getMessage().equals( "startInputText(): advanced text input not supported" ) ) {
                    try {
                        this.host.startNode( onNoSupport );
                    } catch( Exception ee ) {
                    }
                }
            }
        }
    }

    /**
     * Unconditional: no parameters are read.
     */
    private void stopInputText() {
        this.host.stopInputText();
    }

    /**
     * Stores value as an Integer under a valid name; a non-numeric value such as 3.5 throws in
     * valueOf and nothing is stored. Serves fs_, pk_ and ag_ varset alike.
     */
    private void setFsVariable()
    {
        String name = ( String ) this.params.get( "name" );
        String value = ( String ) this.params.get( "value" );

        if( ( value != null ) && ( name != null ) ) {
            if( isValidName( name ) ) {
                try {
                    Integer obj = Integer.valueOf( value );

                    this.host.setVariable( name, obj );
                } catch( Exception e ) {
                }
            }
        }
    }

    /**
     * Reads a variable, writes it into idT and starts idS; when the host returns null or throws,
     * idH starts instead. Each follow-up is optional.
     */
    private void getVariable()
    {
        Integer val = null;
        String name = ( String ) this.params.get( "name" );
        String targetId = ( String ) this.params.get( "idT" );
        String nextIdStart = ( String ) this.params.get( "idS" );
        String errIdStart = ( String ) this.params.get( "idH" );

        if( name != null ) {
            try {
                val = this.host.getVariable( name );
            } catch( Exception e ) {
            }

            if( val != null ) {
                if( targetId != null ) {
                    try {
                        this.host.setTextContent( targetId, val.toString() );
                    } catch( Exception e ) {
                    }
                }

                if( nextIdStart != null ) {
                    try {
                        this.host.startNode( nextIdStart );
                    } catch( Exception e ) {
                    }
                }
            } else {
                if( errIdStart != null ) {
                    try {
                        this.host.startNode( errIdStart );
                    } catch( Exception e ) {
                    }
                }
            }
        }
    }

    /**
     * Adds for sign 0 or subtracts for sign 1 the value from an existing variable: 7 with value 3
     * becomes 10 or 4. A variable the host returns as null is not created. int arithmetic wraps,
     * so Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE.
     */
    private void adjustVariable( int sign )
    {
        String name = ( String ) this.params.get( "name" );
        String value = ( String ) this.params.get( "value" );

        if( ( value != null ) && ( name != null ) ) {
            try {
                Integer var = null;
                Integer obj = null;

                if( ( var = this.host.getVariable( name ) ) != null ) {
                    int addend = ( Integer.valueOf( value ) ).intValue();
                    int x = var.intValue();

                    switch( sign ) {
                        case 0:
                            obj = new Integer( x + addend );

                            break;

                        case 1:
                            obj = new Integer( x - addend );

                            break;

                        // handleCommand passes only 0 or 1; any other sign stores the value
                        // unchanged.
                        default:
                            obj = new Integer( x );

                            break;
                    }

                    this.host.setVariable( name, obj );
                }
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Binds rows of a named filter into the comma-separated idT nodes through the cache chosen by
     * listType: 0 DirectoryCache, 1 ResultSetCache, 2 QueryResultCache. Rows are chosen by index
     * or by id plus delta, and the empty node starts when nothing was bound.
     */
    private void loadId( int listType )
    {
        String filter = ( String ) this.params.get( "filter" );
        String position = ( String ) this.params.get( "index" );
        String field = ( String ) this.params.get( "id" );
        String value = ( String ) this.params.get( "delta" );
        String targetsName = ( String ) this.params.get( "idT" );
        String onSuccessStr = ( String ) this.params.get( "idS" );
        String onFailureStr = ( String ) this.params.get( "idH" );
        String nextIdStart = ( String ) this.params.get( "empty" );
        String[] targets = null;
        String[] onSuccess = null;
        String[] onFailure = null;
        Integer val = null;
        int count = 0;

        if( ( filter != null ) && ( targetsName != null ) ) {
            // delta is parsed only together with id; a non-numeric delta aborts the whole command.
            if( ( field != null ) && ( value != null ) ) {
                try {
                    val = Integer.valueOf( value );
                } catch( Exception e ) {
                    return;
                }
            }

            // At least one way to choose rows is needed: index, or id with a valid delta.
            if( ( position != null ) || ( val != null ) ) {
                if( ( targets = split( targetsName, "," ) ) != null ) {
                    count = targets.length;

                    if( onSuccessStr != null ) {
                        onSuccess = split( onSuccessStr, "," );
                    }

                    // Optional idS and idH lists must have one entry per target: idT a,b with idS
                    // s1,s2 proceeds, while idS s1 alone does nothing.
                    if( ( onSuccessStr == null ) || ( count == onSuccess.length ) ) {
                        if( onFailureStr != null ) {
                            onFailure = split( onFailureStr, "," );
                        }

                        if( ( onFailureStr == null ) || ( count == onFailure.length ) ) {
                            // count is reset from the target count to the number of rows the
                            // chosen cache reports bound.
                            count = 0;

                            if( listType == 0 ) {
                                count = DirectoryCache.getInstance( (DataSource) this.deviceControl.getStore(), this.host ).bindRows( filter, position, field, val, targets,
                                        onSuccess, onFailure );
                            }

                            if( listType == 1 ) {
                                count = ResultSetCache.getInstance( (PimAccessor) this.deviceControl.getPimAccessor(), this.host ).bindRows( filter, position, field, val, targets,
                                        onSuccess, onFailure );
                            }

                            if( listType == 2 ) {
                                count = QueryResultCache.getInstance( (PimAccessor) this.deviceControl.getPimAccessor(), this.host ).bindRows( filter, position, field,
                                        val, targets, onSuccess, onFailure );
                            }

                            // empty starts only when the cache reported 0 rows bound and the
                            // parameter was given.
                            if( ( count == 0 ) && ( nextIdStart != null ) ) {
                                try {
                                    this.host.startNode( nextIdStart );
                                } catch( Exception e ) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the directory listing for expr under a validated filter name; both parameters are
     * required.
     */
    private void setFilter()
    {
        String tag = ( String ) this.params.get( "name" );
        String filter = ( String ) this.params.get( "expr" );

        if( ( tag != null ) && ( filter != null ) ) {
            if( isValidName( tag ) ) {
                DirectoryCache.getInstance( (DataSource) this.deviceControl.getStore(), this.host ).loadListing( tag, filter );
            }
        }
    }

    /**
     * The instance is obtained with the store and host before the static invalidate call; the name
     * is not passed through isValidName here.
     */
    private void freeFilter()
    {
        String tag = ( String ) this.params.get( "name" );

        if( tag != null ) {
            DirectoryCache.getInstance( (DataSource) this.deviceControl.getStore(), this.host );
            DirectoryCache.invalidate( tag );
        }
    }

    /**
     * Writes one attribute of a row into target through DirectoryCache; name, id and target are
     * required and the id NULLID is ignored.
     */
    private void getAttr()
    {
        String name = ( String ) this.params.get( "name" );
        String rowId = ( String ) this.params.get( "id" );
        String targetName = ( String ) this.params.get( "target" );
        String field = ( String ) this.params.get( "field" );
        String nextIdStart = ( String ) this.params.get( "idS" );
        String errIdStart = ( String ) this.params.get( "idH" );
        String dateFormat = ( String ) this.params.get( "dateformat" );

        if( ( name == null ) || ( rowId == null ) || ( targetName == null ) ) {
            return;
        }

        if( rowId.equals( "NULLID" ) ) {
            return;
        }

        DirectoryCache.getInstance( (DataSource) this.deviceControl.getStore(), this.host ).setProperty( rowId, name, targetName,
                field, nextIdStart, errIdStart, dateFormat );
    }

    /**
     * Multi-attribute form of getAttr: names and targets are paired by position and must have
     * equal counts. Optional per-item lists are used only when they have exactly that count,
     * otherwise every item gets null; names a,b with fields x gives null fields for both.
     */
    private void getAttrs()
    {
        String namesName = ( String ) this.params.get( "names" );
        String rowId = ( String ) this.params.get( "id" );
        String targetsName = ( String ) this.params.get( "targets" );
        String fieldList = ( String ) this.params.get( "fields" );
        String nextIdsStart = ( String ) this.params.get( "idS" );
        String errIdsStart = ( String ) this.params.get( "idH" );
        String dateFormat = ( String ) this.params.get( "dateformat" );
        String[] names = split( namesName, "," );
        String[] targets = split( targetsName, "," );
        String[] fields = split( fieldList, "," );
        String[] nextIds = split( nextIdsStart, "," );
        String[] errIds = split( errIdsStart, "," );
        int length;

        if( ( names == null ) || ( targets == null ) || ( rowId == null ) ) {
            return;
        }

        if( rowId.equals( "NULLID" ) ) {
            return;
        }

        if( ( length = names.length ) != targets.length ) {
            return;
        }

        DirectoryCache instance = DirectoryCache.getInstance( (DataSource) this.deviceControl.getStore(), this.host );
        String field;
        String nextIdStart;
        String errIdStart;

        for( int i = 0; i < length; i++ ) {
            if( ( fields != null ) && ( fields.length == length ) ) {
                field = fields[ i ];
            } else {
                field = null;
            }

            if( ( nextIds != null ) && ( nextIds.length == length ) ) {
                nextIdStart = nextIds[ i ];
            } else {
                nextIdStart = null;
            }

            if( ( errIds != null ) && ( errIds.length == length ) ) {
                errIdStart = errIds[ i ];
            } else {
                errIdStart = null;
            }

            instance.setProperty( rowId, names[ i ], targets[ i ], field, nextIdStart,
                    errIdStart, dateFormat );
        }
    }

    /**
     * Starts yes when DirectoryCache has an entry for id and expr, otherwise no; a missing id or
     * expr counts as no.
     */
    private void testAttr()
    {
        String rowId = ( String ) this.params.get( "id" );
        String name = ( String ) this.params.get( "expr" );
        String onSuccess = ( String ) this.params.get( "yes" );
        String onFailure = ( String ) this.params.get( "no" );
        DirectoryCache instance = DirectoryCache.getInstance( (DataSource) this.deviceControl.getStore(), this.host );
        boolean success = false;

        if( ( rowId != null ) && ( name != null ) ) {
            success = instance.hasEntry( rowId, name );
        }

        if( ( success == true ) && ( onSuccess != null ) ) {
            try {
                this.host.startNode( onSuccess );
            } catch( Exception e ) {
            }
        } else if( ( success == false ) && ( onFailure != null ) ) {
            try {
                this.host.startNode( onFailure );
            } catch( Exception e ) {
            }
        }
    }

    private void getFullPath()
    {
        String shortPath = ( String ) this.params.get( "alias" );
        String target = ( String ) this.params.get( "target" );
        String storage = ( String ) this.params.get( "memory" );
        String fullPath;

        if( ( shortPath != null ) && ( target != null ) ) {
            fullPath = ( (DataSource) this.deviceControl.getStore() ).resolve( shortPath, storage );

            if( fullPath == null ) {
                return;
            }

            if( fullPath.startsWith( "file:///" ) ) {
                fullPath = fullPath.substring( "file:///".length() );
            }

            if( fullPath.endsWith( "/" ) ) {
                fullPath = fullPath.substring( 0, fullPath.length() - 1 );
            }

            try {
                this.host.setTextContent( target, fullPath );
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Runs expr as a query on ResultSetCache under a validated name; both parameters are required.
     */
    private void setPkFilter()
    {
        String tag = ( String ) this.params.get( "name" );
        String filter = ( String ) this.params.get( "expr" );

        if( ( tag != null ) && ( filter != null ) ) {
            if( isValidName( tag ) ) {
                ResultSetCache instance = ResultSetCache.getInstance( (PimAccessor) this.deviceControl.getPimAccessor(), this.host );
                instance.runQuery( tag, filter );
            }
        }
    }

    /**
     * Requires a valid name; the instance is obtained before the static invalidate call.
     */
    private void freePkFilter()
    {
        String tag = ( String ) this.params.get( "name" );

        if( tag != null ) {
            if( isValidName( tag ) ) {
                ResultSetCache.getInstance( (PimAccessor) this.deviceControl.getPimAccessor(), this.host );
                ResultSetCache.invalidate( tag );
            }
        }
    }

    /**
     * Writes one field of row id into target through ResultSetCache; NULLID and a missing name, id
     * or target do nothing.
     */
    private void getPkAttr()
    {
        String rowId = ( String ) this.params.get( "id" );
        String name = ( String ) this.params.get( "name" );
        String target = ( String ) this.params.get( "target" );
        String field = ( String ) this.params.get( "field" );
        String nextIdStart = ( String ) this.params.get( "idS" );
        String errIdStart = ( String ) this.params.get( "idH" );

        if( ( name == null ) || ( rowId == null ) || ( target == null ) ) {
            return;
        }

        if( rowId.equals( "NULLID" ) ) {
            return;
        }

        ResultSetCache instance = ResultSetCache.getInstance( (PimAccessor) this.deviceControl.getPimAccessor(), this.host );
        instance.applyField( rowId, name, target, field, nextIdStart, errIdStart );
    }

    /**
     * Updates a row field from source, passing the success and error nodes on to the cache; NULLID
     * is ignored.
     */
    private void updatePkAttr()
    {
        String rowId = ( String ) this.params.get( "id" );
        String name = ( String ) this.params.get( "name" );
        String source = ( String ) this.params.get( "source" );
        String field = ( String ) this.params.get( "field" );
        String nextIdStart = ( String ) this.params.get( "success" );
        String errIdStart = ( String ) this.params.get( "error" );

        if( ( name == null ) || ( rowId == null ) || ( source == null ) ) {
            return;
        }

        if( rowId.equals( "NULLID" ) ) {
            return;
        }

        ResultSetCache instance = ResultSetCache.getInstance( (PimAccessor) this.deviceControl.getPimAccessor(), this.host );
        instance.updateField( rowId, name, source, field, nextIdStart, errIdStart );
    }

    /**
     * Removes row id through ResultSetCache, passing the success and error nodes; NULLID is
     * ignored.
     */
    private void deletePkEntry()
    {
        String rowId = ( String ) this.params.get( "id" );
        String nextIdStart = ( String ) this.params.get( "success" );
        String errIdStart = ( String ) this.params.get( "error" );

        if( rowId == null ) {
            return;
        }

        if( rowId.equals( "NULLID" ) ) {
            return;
        }

        ResultSetCache instance = ResultSetCache.getInstance( (PimAccessor) this.deviceControl.getPimAccessor(), this.host );
        instance.removeKey( rowId, nextIdStart, errIdStart );
    }

    /**
     * Adds an entry only when mainpn is present; every other field, including storage, may be null
     * and is passed as is.
     */
    private void addPkEntry()
    {
        String firstName = ( String ) this.params.get( "firstname" );
        String lastName = ( String ) this.params.get( "lastname" );
        String secondName = ( String ) this.params.get( "secondname" );
        String mainPhone = ( String ) this.params.get( "mainpn" );
        String mobilePhone = ( String ) this.params.get( "mobilepn" );
        String workPhone = ( String ) this.params.get( "workpn" );
    String homePhone = ( String )this.params.get( "homepn" );
        String storage = ( String ) this.params.get( "storage" );

        if( mainPhone == null ) {
            return;
        }

        ResultSetCache instance = ResultSetCache.getInstance( (PimAccessor) this.deviceControl.getPimAccessor(), this.host );
        instance.addEntry( firstName, lastName, secondName, mainPhone, mobilePhone, workPhone,
                homePhone, storage );
    }

    /**
     * Opens a lookup titled by the text of the node named in title, or select contact by default,
     * in dial mode when a phoneNumber target is given. A String result is split into the id and
     * phoneNumber nodes and starts success, -2 starts cancel, and -1 or null starts error.
     */
    private void getContactInfo()
  {
    String nameTarget = ( String )this.params.get( "id" );
    String target = ( String )this.params.get( "phoneNumber" );
    String title = ( String )this.params.get( "title" );
    String onSuccess = ( String )this.params.get( "success" );
    String onCancel = ( String )this.params.get( "cancel" );
    String onError = ( String )this.params.get( "error" );
    Object result = null;
    String nextIdStart = null;
    int error = -1;
    boolean dial = false;

        try {
            if( title != null ) {
                title = this.host.getTextContent( title );
            }
        } catch( Exception e ) {
        }

        if( title == null ) {
            title = "select contact";
        }

        if( target != null ) {
            dial = true;
        }

        try {
            ValueLookup lookup = new ValueLookup();
            this.host.initBrowserTool( lookup );
            result = lookup.resolve( title, dial );
        } catch( Exception e ) {
            // Any exception from the lookup becomes the error code -1, so it ends in the error
            // branch below.
            result = new Integer( error );
        }

        if( ( result == null ) && ( onError != null ) ) {
            nextIdStart = onError;
        } else if( result instanceof String ) {
            // Split at the first colon: Ann:555 writes Ann and 555. Without a colon pos is -1, the
            // first substring throws and is ignored, and the second write receives the whole
            // string.
            int pos = ( ( String ) result ).indexOf( ':' );

            try {
                this.host.setTextContent( nameTarget, ( ( String ) result ).substring( 0, pos ) );
            } catch( Exception e ) {
            }

            try {
                this.host.setTextContent( target, ( ( String ) result ).substring( pos + 1 ) );
            } catch( Exception e ) {
            }

            nextIdStart = onSuccess;
        } else if( result instanceof Integer ) {
            // Integers other than -2 and -1 leave nextIdStart null.
            if( ( ( Integer ) result ).intValue() == -2 ) {
                if( onCancel != null ) {
                    nextIdStart = onCancel;
                }
            }

            if( ( ( Integer ) result ).intValue() == error ) {
                if( onError != null ) {
                    nextIdStart = onError;
                }
            }
        }

        try {
            this.host.startNode( nextIdStart );
        } catch( Exception e ) {
        }
  }

    /**
     * Both calls use the same validated tag, loading the query first and assigning aliases second.
     */
    private void setAgFilter()
    {
        String tag = ( String ) this.params.get( "name" );
        String filter = ( String ) this.params.get( "expr" );

        if( ( tag != null ) && ( filter != null ) ) {
            if( isValidName( tag ) ) {
                QueryResultCache instance = QueryResultCache.getInstance( (PimAccessor) this.deviceControl.getPimAccessor(), this.host );
                instance.loadQuery( tag, filter );
                instance.assignAliases( tag );
            }
        }
    }

    /**
     * Requires a valid name; the tag's results are evicted through the static call after the
     * instance is obtained.
     */
    private void freeAgFilter()
    {
        String tag = ( String ) this.params.get( "name" );

        if( tag != null ) {
            if( isValidName( tag ) ) {
                QueryResultCache.getInstance( (PimAccessor) this.deviceControl.getPimAccessor(), this.host );
                QueryResultCache.evictResults( tag );
            }
        }
    }

    /**
     * Binds one cell of row id into target through QueryResultCache with an optional dateformat;
     * NULLID is ignored.
     */
    private void getAgAttr()
    {
        String rowId = ( String ) this.params.get( "id" );
        String name = ( String ) this.params.get( "name" );
        String target = ( String ) this.params.get( "target" );
        String field = ( String ) this.params.get( "field" );
        String nextIdStart = ( String ) this.params.get( "idS" );
        String errIdStart = ( String ) this.params.get( "idH" );
        String dateFormat = ( String ) this.params.get( "dateformat" );

        if( ( name == null ) || ( rowId == null ) || ( target == null ) ) {
            return;
        }

        if( rowId.equals( "NULLID" ) ) {
            return;
        }

        QueryResultCache instance = QueryResultCache.getInstance( (PimAccessor) this.deviceControl.getPimAccessor(), this.host );
        instance.bindCell( rowId, name, target, field, nextIdStart, errIdStart, dateFormat );
    }

    /**
     * Removes row id through QueryResultCache with the success and error nodes; NULLID is ignored.
     */
    private void deleteAgEntry()
    {
        String rowId = ( String ) this.params.get( "id" );
        String nextIdStart = ( String ) this.params.get( "success" );
        String errIdStart = ( String ) this.params.get( "error" );

        if( rowId == null ) {
            return;
        }

        if( rowId.equals( "NULLID" ) ) {
            return;
        }

        QueryResultCache instance = QueryResultCache.getInstance( (PimAccessor) this.deviceControl.getPimAccessor(), this.host );
        instance.removeRow( rowId, nextIdStart, errIdStart );
    }

    /**
     * Updates a row field from source; name, id and source are required and NULLID is ignored.
     */
    private void updateAgAttr()
    {
        String rowId = ( String ) this.params.get( "id" );
        String name = ( String ) this.params.get( "name" );
        String source = ( String ) this.params.get( "source" );
        String field = ( String ) this.params.get( "field" );
        String nextIdStart = ( String ) this.params.get( "success" );
        String errIdStart = ( String ) this.params.get( "error" );

        if( ( name == null ) || ( rowId == null ) || ( source == null ) ) {
            return;
        }

        if( rowId.equals( "NULLID" ) ) {
            return;
        }

        QueryResultCache instance = QueryResultCache.getInstance( (PimAccessor) this.deviceControl.getPimAccessor(), this.host );
        instance.updateRow( rowId, name, source, field, nextIdStart, errIdStart );
    }

    /**
     * Cancels the current download when stop is present; otherwise starts one for contentURL saved
     * as contentName, both required. Target slots: 0 begin, 1 end, 2 total size, 3 actual size, 4
     * on resume, 5 short file name, 6 full file name; errorTargets holds the seven error nodes in
     * order.
     */
    private void download()
    {
        Downloader downloader = Downloader.getInstance( this.host );
        String value = ( String ) this.params.get( "stop" );

        if( value != null ) {
            downloader.cancel();
            return;
        }

        String[] errorTargets = new String[ 7 ];
        String[] targets = new String[ 7 ];

        String contentURLName = ( String ) this.params.get( "contentURL" );
        String contentNameName = ( String ) this.params.get( "contentName" );
        String sizeName = ( String ) this.params.get( "size" );
        String mimeTypeName = ( String ) this.params.get( "type" );
        String locationModeName = ( String ) this.params.get( "locationMode" );
        String locationValueName = ( String ) this.params.get( "locationValue" );

        targets[ 0 ] = ( String ) this.params.get( "beginDownloadTarget" );
        targets[ 1 ] = ( String ) this.params.get( "endOfDownloadTarget" );
        errorTargets[ 0 ] = ( String ) this.params.get( "error1DownloadTarget" );
        errorTargets[ 1 ] = ( String ) this.params.get( "error2DownloadTarget" );
        errorTargets[ 2 ] = ( String ) this.params.get( "error3DownloadTarget" );
        errorTargets[ 3 ] = ( String ) this.params.get( "error4DownloadTarget" );
        errorTargets[ 4 ] = ( String ) this.params.get( "error5DownloadTarget" );
        errorTargets[ 5 ] = ( String ) this.params.get( "error6DownloadTarget" );
        errorTargets[ 6 ] = ( String ) this.params.get( "error7DownloadTarget" );
        targets[ 2 ] = ( String ) this.params.get( "totalSizeTarget" );
        targets[ 3 ] = ( String ) this.params.get( "actualSizeTarget" );
      String progressBarName = ( String )this.params.get( "progressTarget" );
      String reportURLName = ( String )this.params.get( "reportURL" );
      String resumeModeName = ( String )this.params.get( "resumeMode" );
      String resumeTtl = ( String )this.params.get( "resumeTTL" );
        targets[ 4 ] = ( String ) this.params.get( "onResumeTarget" );
        targets[ 5 ] = ( String ) this.params.get( "shortFileName" );
        targets[ 6 ] = ( String ) this.params.get( "fullFileName" );

        int size = -1;
        byte locationMode = 0;


        if( ( contentURLName == null ) || ( contentNameName == null ) ) {
            return;
        }

        // locationMode: user 1, set 2 which also requires locationValue, last 3, and auto, absent
        // or any other string 0.
        if( locationModeName != null ) {
            if( locationModeName.compareTo( "user" ) == 0 ) {
                locationMode = 1;
            } else if( locationModeName.compareTo( "set" ) == 0 ) {
                locationMode = 2;
                if( locationValueName == null ) {
                    return;
                }
            } else if( locationModeName.compareTo( "last" ) == 0 ) {
                locationMode = 3;
            } else if( locationModeName.compareTo( "auto" ) == 0 ) {
                locationMode = 0;
            }
        }

        if( progressBarName != null ) {
            try {
                // The progress node is bound with source code 4, maximum 100 and mode -1 before
                // the download starts.
                this.host.setProgressBar( progressBarName, null, (byte) 4, 100, 0, ( byte ) -1,
                        null );
            } catch( Exception e ) {
            }
        }

        boolean resumable = false;
        // Resuming is on only for on, in any case.
        if( ( resumeModeName != null ) && ( resumeModeName.toLowerCase().compareTo( "on" ) == 0 ) ) {
            resumable = true;
        }

        // Default resume TTL, also used when resumeTTL is not a number; any parsed value, even a
        // negative one, is passed through.
        long ttl = 8640000;
        if( resumeTtl != null ) {
            try {
                ttl = Long.parseLong( resumeTtl );
            } catch( NumberFormatException e ) {
                ttl = 8640000;
            }
        }

        if( ( contentURLName != null ) && ( contentNameName != null ) ) {
            try {
                DestinationChooser chooser = new DestinationChooser();
                this.host.initBrowserTool( chooser );
                // A non-numeric size throws from Integer.valueOf inside the try, so the download
                // does not start; without size, -1 is passed.
                downloader.start( contentURLName, sizeName != null ? Integer.valueOf( sizeName ).intValue() : size, mimeTypeName,
                        locationMode, locationValueName, contentNameName, targets, errorTargets,
                        reportURLName, resumable, ttl, chooser );
            } catch( Exception e ) {
            }
        }
    }

    /**
     * start is given in seconds and multiplied by 1000 for the agenda, so 90 becomes 90000. Both
     * parameters are required and a non-numeric start adds nothing.
     */
    private void addAgendaEvent()
  {
      String summary = ( String )this.params.get( "summary" );
      String start = ( String )this.params.get( "start" );

        if( ( start != null ) && ( summary != null ) ) {
            try {
                long startTime = Long.parseLong( start );
                PimAccessor accessor = ( PimAccessor )this.deviceControl.getPimAccessor();
                accessor.addEvent( summary, startTime * 1000 );
            } catch( NumberFormatException e ) {
            }
        }
    }

    /**
     * Registers target for date text in format, replacing an earlier entry for the same target.
     * refresh becomes the interval: MAX gives 1, a number is used as given, and absent or
     * unparseable gives -1, which updateDateTargets treats as one-shot.
     */
    private void getDate()
  {
      String target = ( String )this.params.get( "target" );
      String pattern = ( String )this.params.get( "format" );
      String time = ( String )this.params.get( "refresh" );
        int refresh;

        if( ( target == null ) || ( pattern == null ) ) {
            return;
        }

        if( ( time != null ) && ( time.compareTo( "MAX" ) == 0 ) ) { // Refresh is set to run as fast as possible.
            refresh = 1;
        } else if( time != null ) {
            try {
                refresh = Integer.valueOf( time ).intValue();
            } catch( NumberFormatException e ) {
                refresh = -1;
            }
        } else {
            refresh = -1; // Do not refresh it after the first time.
        }

        // If the target is in the vector, then remove it. That way, the
        // values can be updated and not just ADDED without checking.
        for( int index = 0; index < this.dateTargets.size(); index++ ) {
            if( ( ( DateTarget ) this.dateTargets.elementAt( index ) ).target.equals( target ) ) {
                this.dateTargets.removeElementAt( index );
            }
        }

        // Add the target to the vector.
          this.dateTargets.addElement( new DateTarget( target, pattern, refresh ) );
    }

    /**
     * on starts vibration for delay, or for -1 when delay is absent or empty; a non-numeric delay
     * returns without vibrating. off stops only vibration that this dispatcher started.
     */
    private void vibrate()
  {
      String status = ( String )this.params.get( "status" );
      String strDuration = ( String )this.params.get( "delay" );

        if( status != null ) {
            if( status.compareTo( "on" ) == 0 ) {
                int duration;

                if( strDuration == null || strDuration.length() < 1 ) {
                    duration = -1;
                } else {
                    try {
                        duration = Integer.valueOf( strDuration ).intValue();
                    } catch( Exception e ) {
                        return;
                    }
                }

                // This flag is what stopServices, reset and the off status check before sending
                // vibrate(0).
                this.vibrating = true;
              this.deviceControl.vibrate( duration );
            } else if( status.compareTo( "off" ) == 0 ) {
                if( this.vibrating == true ) {
                  this.deviceControl.vibrate( 0 );
                    this.vibrating = false;
                }
            }
        }
    }
}
