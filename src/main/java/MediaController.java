import com.sonyericsson.media.control.DisplayModeControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Runs one worker at a time. requestFrame, called under the lock, starts a worker only while
 * worker is null, and run clears worker as its last step. Each run closes players as the state
 * asks and then does at most one load or one start.
 */
public final class MediaController implements Runnable {

	private String amrMimeType;
	private String aacMimeType;
	private String audio3gppMimeType;
	private String h263MimeType;
	private String mpeg4MimeType;
	private String video3gppMimeType;

	private final static Object lock = new Object();

	private PlayerListenerBase pendingItem = null;
	private PlayerListenerBase loadingItem = null;
	private PlayerListenerBase currentItem = null;
	private boolean started = false;

	public int volume = 80;
	public boolean muted = false;
	private boolean fullScreen = false;
	private boolean displayDirty = false;
	public int capabilities = 0;

	private Canvas canvas = null;
	private int savedHeight, savedWidth, savedX, savedY;

	private byte pendingCommand = 0;
	private long seekOffset;

	private Thread worker = null;
	private byte state = 0;
	private byte resumeState = 0;	/* Player state to take up again once the metadata is delivered */

	private final MidletPlatform platform;
	public boolean pendingDisplay = false;
	private boolean videoDisplayed = false;

	private DisplayModeControl displayModeControl;
	private static int lastDisplayMode = Integer.MIN_VALUE;

	private RecordControl recordControl = null;
	private ByteArrayOutputStream recordBuffer = null;

	private String metadataKey = null;
	private String metadataValue = null;
	private String mediaUri = null;
	private boolean metadataReady = false;
	private Hashtable metadata = new Hashtable();
	private final String[] metadataKeys = {
		"album",
		"author",
		"comment",
		"composer",
		"duration",
		"genre",
		"image",
		"title",
		"track_number",
		"url",
		"date"
	};

	public MediaController(MIDlet midlet, MidletPlatform platform) {

		this.platform = platform;
		detectCapabilities();

		/* Mime types from the application descriptor take precedence over the detected ones */
		String type;
		// Runs after detectCapabilities, so descriptor entries replace the detected 3GPP types. A
		// type stays null when neither source provides it.
		if((type = midlet.getAppProperty("AUDIO_AMR")) != null)
			this.amrMimeType = type;
		if((type = midlet.getAppProperty("AUDIO_AAC")) != null)
			this.aacMimeType = type;
		if((type = midlet.getAppProperty("VIDEO_H263")) != null)
			this.h263MimeType = type;
		if((type = midlet.getAppProperty("VIDEO_MPEG4")) != null)
			this.mpeg4MimeType = type;
		if((type = midlet.getAppProperty("AUDIO_3GPP")) != null)
			this.audio3gppMimeType = type;
		if((type = midlet.getAppProperty("VIDEO_3GPP")) != null)
			this.video3gppMimeType = type;
	}

	/* Detect the supported protocols and content types */
	private void detectCapabilities() {

		int i;
		String types[];

		/* Supported video/audio stream protocols */
		if((types = Manager.getSupportedProtocols(null)) != null) {
			for(i = 0; i < types.length; i++) {
				if(types[i].toLowerCase().startsWith("rtsp")) {
					capabilities |= 0x40000;	/* RTSP */
					break;
				}
			}
		}

		/* Supported http video/audio formats */
		if ((types = Manager.getSupportedContentTypes("http")) != null) {
			for(i = 0; i < types.length; i++) {
				String type;
				// Matching is done in lower case, but the platform's original spelling is stored.
				if ((type = types[i].toLowerCase()).startsWith("video/3gp")) {
					video3gppMimeType = types[i];
					capabilities |= 0x10000;	/* 3GPP */
				} else if (type.startsWith("audio/3gp")) {
					audio3gppMimeType = types[i];
					capabilities |= 0x10000;	/* 3GPP */
				} else if (type.equals("audio/amr")) {
					capabilities |= 0x200;	/* AMR */
				} else if (type.equals("audio/amr-wb")) {
					capabilities |= 0x8000;	/* AMR-WB */
				} else if (type.startsWith("audio/mp4") || type.startsWith("audio/aac") || type.startsWith("audio/m4a")) {
					capabilities |= 0x800;	/* AAC */
				} else if (type.startsWith("video/mp4") || type.startsWith("video/x-mp4") || type.startsWith("video/mpeg4")) {
					capabilities |= 0x80;	/* MPEG-4 */
				} else if (type.startsWith("video/h263")) {
					capabilities |= 0x20;	/* H.263 */
				}
			}
		}

		/* Use the 3GPP container types for all formats */
		h263MimeType = mpeg4MimeType = video3gppMimeType;
		// Every format is played through the detected 3GPP types, so these are null when none was
		// reported.
		aacMimeType = amrMimeType = audio3gppMimeType;
	}

	public final long getMediaTime(PlayerListenerBase item) {

		// Returns -1 before playback starts, without a player, or when the player throws. A camera
		// viewfinder counts as started only while recording.
		if( item == null ||
			!started ||
			item.player == null
		)
			return -1;

		try {
			return (((Player) item.player).getMediaTime());
		} catch (Exception e) {
			return -1;
		}
	}

	public final long getDuration(PlayerListenerBase item) {

		if(item == null || !started || item.player == null)
			return -1;

		try {
			return (((Player) item.player).getDuration());
		} catch (Exception e) {
			return -1;
		}
	}

	private void resetItem(PlayerListenerBase item) {

		/* Reset the item for the next use */
		pendingDisplay = false;
		item.sourceSize = null;
	}

	public final void load(PlayerListenerBase item, boolean loop, int[] rect, int rotation, int xOff, int yOff) {

		if(item == null)
			return;
		if(item.sourceSize != null)
			/* Note: we can only call setDisplayRect for an item if it was already initialized */
			setDisplayRect(item, rect[0], rect[1], rect[2], rect[3], rotation, xOff, yOff);

		item.rotation = rotation;
		// The camera path needs no lock and no reload check, and its own state 8 skips the ready
		// wait.
		if(item.mediaType == 1 && ((String) item.getSource()).equals("capture://video")) {

			/* Prepare the camera player */
			item.audioOnly = false;
			item.visibility = 1;
			pendingItem = item;
			if(state == 9)
				resumeState = 8;
			else
				state = 8;
			videoDisplayed = false;

		} else {

			/* Queue the item, the player is created later by the worker */
			synchronized(lock) {

				/* Don't reload the item that is currently loaded */
				if((state == 3 || state == 4 || state == 5) && currentItem == item)
					return;

				/* Request and load new video */
				item.loop = loop;
				item.audioOnly = false;
				item.visibility = 1;
				pendingItem = item;
				if(state == 9)
					resumeState = 1;
				else
					state = 1;
				started = false;
				videoDisplayed = false;
			}
		}
	}

	public final void prepare(PlayerListenerBase item, boolean loop) {

		if(item == null)
			return;

		synchronized(lock) {

			/* Don't reload the item that is currently loaded */
			if((state == 3 || state == 4 || state == 5) && currentItem == item)
				return;

			/* Request and load new audio */
			item.loop = loop;
			item.audioOnly = true;

			pendingItem = item;
			if(state == 9)
				resumeState = 1;
			else
				state = 1;
			started = false;
		}
	}

	public final void finish(PlayerListenerBase item) {

		// Items with no player and no pending or loading role are ignored.
		if(item == null || (item.player == null && item != pendingItem && item != loadingItem))
			return;

		/* Don't send any status updates after we've received this request and clear last one */
		started = false;
		item.closing = true;
		// Clearing the stored position keeps a later start of the item from seeking.
		item.mediaTime = -1;

		/* Schedule the player to be closed by the worker */
		synchronized(lock) {

			pendingItem = item;
			if(state == 9)
				resumeState = 5;
			else
				state = 5;
		}
	}

	public final void release() {

		started = false;

		/* Close all players immediately as well as loading and queued ones */
		synchronized(lock) {

			// State 7 is not handled by requestFrame, so no further worker is started. Players are
			// closed on the calling thread.
			state = 7;
		}
		if(currentItem != null) {

			closePlayer(currentItem);
			currentItem = null;
		}
		if(loadingItem != null) {

			closePlayer(loadingItem);
			loadingItem = null;
		}
		if(pendingItem != null) {

			closePlayer(pendingItem);
			pendingItem = null;
		}
	}

	private void closePlayer(PlayerListenerBase item) {

		if(item.player != null) {

			/* Detach the player from the item and close it */
			Player payload = (Player) item.player;
			// The player is detached from the item before closing, so the item never refers to a
			// closed player.
			item.player = null;
			item.videoControl = null;
			displayModeControl = null;

			try {

				payload.stop();
				payload.deallocate();
				payload.close();
				payload = null;
				platform.setDetailMode(false);

			} catch (Exception e) {

				/* Make sure the player is closed */
				if(payload != null) {

					payload.close();
					platform.setDetailMode(false);
				}
			}
		}
	}

	public final void run() {

		boolean unloadCurrent;
		boolean unloadLoading;

		synchronized(lock) {

			// State 2 means a new player is about to be created and state 6 means a close was
			// requested. Both first close the current player, so only one player is ever held.
			unloadCurrent = state == 2 || state == 6;
		}

		/* Close the current player */
		if(currentItem != null && unloadCurrent) {

			Player payload;
			if(currentItem.player != null) {

				payload = (Player) currentItem.player;
				currentItem.player = null;

				try {

					payload.deallocate();
					payload.close();
					payload = null;
					platform.setDetailMode(false);
					currentItem.player = null;
					currentItem.videoControl = null;
					displayModeControl = null;

					/* Return to idle once the close request is done */
					synchronized(lock) {

						// While an item is still being closed, the branch below returns to idle
						// instead.
						if(state == 6 && loadingItem == null) {

							state = 0;
						}
					}

				} catch (Exception e) {

					/* Make sure the player is closed */
					if(payload != null) {

						payload.close();
						platform.setDetailMode(false);
						currentItem.player = null;
						currentItem.videoControl = null;
						displayModeControl = null;
					}
				}
			}

			/* Reset the item for the next use */
			resetItem(currentItem);
			currentItem = null;
			fullScreen = false;
		}

		synchronized(lock) {

			unloadLoading = state == 6;
		}
		if(loadingItem != null && unloadLoading) {

			Player payload;
			if(loadingItem.player != null) {

				payload = (Player) loadingItem.player;
				loadingItem.player = null;

				try {

					payload.deallocate();
					payload.close();
					payload = null;
					platform.setDetailMode(false);
					loadingItem.player = null;
					loadingItem.videoControl = null;
					displayModeControl = null;

					/* Return to idle once the close request is done */
					synchronized(lock) {

						if(state == 6) {

							state = 0;
						}
					}

				} catch (Exception e) {

					/* Make sure the player is closed */
					if(payload != null) {

						payload.close();
						platform.setDetailMode(false);
						loadingItem.player = null;
						loadingItem.videoControl = null;
						displayModeControl = null;
					}
				}

			} else {

				/* Return to idle */
				synchronized(lock) {

					// When the closed item is also the current one, its player was already
					// detached above, so only the idle transition is left.
					if(state == 6) {

						state = 0;
					}
				}
			}

			/* Reset the item for the next use */
			resetItem(loadingItem);
			loadingItem = null;
			fullScreen = false;
		}

		/* Go through all pending operations and perform exactly one */
		boolean loadDirty;
		boolean playCurrent;
		synchronized(lock) {

			if(state == 2) {

				loadDirty = true;
				playCurrent = false;

			} else if (state == 3) {

				loadDirty = false;
				playCurrent = true;

			} else {

				loadDirty = false;
				playCurrent = false;
			}
		}

		Object input;
		InputStream stream;

		// Byte array items pick a mime type by media type: 4 and 5 for audio, 3 and 2 for video.
		// Any other combination yields no player and event 7.
		if(loadingItem != null && loadDirty) {

			Player player;

			/* Create and prefetch the player, it is started later */
			input = null;
			stream = null;
			player = null;

			loadingItem.dispatchEvent(1);
			try {

				if(loadingItem.mediaType == 1) {

					/* URI based item */
					String uri = (String) loadingItem.getSource();
					// Only these URI schemes get a player. Any other gives a null player and event
					// 7.
					if(uri.startsWith("rtsp://"))
						player = Manager.createPlayer(uri);
					else if(uri.startsWith("lres://")) {
						stream = getClass().getResourceAsStream(uri.substring(7));
						if (stream != null) {
							if(loadingItem.audioOnly)
								player = Manager.createPlayer(stream, audio3gppMimeType);
							else
								player = Manager.createPlayer(stream, video3gppMimeType);
						} else
							loadingItem.playerUpdate(null, "error", null);
					}
					else if (uri.startsWith("http://"))
						player = Manager.createPlayer(uri);
					else if (uri.startsWith("file:///"))
						player = Manager.createPlayer(uri);
					else if (uri.equals("capture://video"))
						player = Manager.createPlayer("capture://audio_video");	/* Capture audio AND video for recording */
				} else {

					/* Byte array based item */
					input = loadingItem.getSource();
					stream = new ByteArrayInputStream((byte[]) input);

					if(loadingItem.audioOnly) {

						/* Audio stream */
						if(loadingItem.mediaType == 4) {
							player = Manager.createPlayer(stream, amrMimeType);
						} else if(loadingItem.mediaType == 5) {
							player = Manager.createPlayer(stream, aacMimeType);
						}

					} else {

						/* Video stream */
						if(loadingItem.mediaType == 3) {
							player = Manager.createPlayer(stream, h263MimeType);
						} else if(loadingItem.mediaType == 2) {
							player = Manager.createPlayer(stream, mpeg4MimeType);
						}
					}
				}

				/* Player was created, add listener and prefetch it */
				if(player != null) {

					// The item receives the player's events from here on.
					player.addPlayerListener(loadingItem);

					/* Let the player handle looping */
					player.setLoopCount(loadingItem.loop ? -1 : 1);
					// The player is prefetched here and started later by requestFrame in state 3.
					// A loop count of -1 repeats indefinitely.
					player.prefetch();
					loadingItem.player = player;

					currentItem = loadingItem;
					loadingItem = null;
					synchronized(lock) {

						if(state == 2) {

							/* An end request received while loading closes the player right away */
							if(pendingCommand == 3) {

								// A close received during loading (state 2, command 3) is honoured
								// only here, after prefetch. finish takes the lock again, which
								// Java allows for the same thread, and moves to state 5.
								finish(currentItem);
								pendingCommand = 0;
							} else {

								/* Ready to be started */
								state = 3;
							}
						}
					}
				} else {

					loadingItem.dispatchEvent(7);
				}

			} catch (Exception e) {

				loadingItem.dispatchEvent(7);
				if(player != null) {

					player.close();
					platform.setDetailMode(false);
					loadingItem.player = null;
					loadingItem.videoControl = null;
					displayModeControl = null;
					resetItem(loadingItem);
					loadingItem = null;
				}
				if(stream != null) {

					try {

						stream.close();
					} catch (Exception exc) {
					}
				}

				/* Reset the display state and return to idle */
				displayDirty = false;
				fullScreen = false;
				synchronized(lock) {
					if(state == 2)
						state = 0;
				}
			}

		} else if(currentItem != null && playCurrent) {

			if(currentItem.player != null) {

				final Player player = (Player) currentItem.player;
				try {

					/* Restore the requested start position */
					if(currentItem.mediaTime != -1)
						try {
							// A failed seek is ignored and playback starts from the player's own
							// position.
							player.setMediaTime(currentItem.mediaTime);
						} catch (Exception e) {
						}

					// Volume and display are applied before start, so playback begins with the
					// current settings.
					applyVolume(player);

					/* Update the video display and process pending commands */
					updateVideo();

					/* Now we're ready to present it */
					player.start();

					/* The camera viewfinder does not count as started playback */
					if(!(currentItem.mediaType == 1 && ((String) currentItem.getSource()).equals("capture://video")))
						started = true;

					synchronized(lock) {

						if(state == 3) {

							state = 4;
						}
					}

				} catch (Exception e) {

					currentItem.dispatchEvent(7);
					if(player != null) {

						player.close();
						platform.setDetailMode(false);
						currentItem.player = null;
						currentItem.videoControl = null;
						displayModeControl = null;
						resetItem(currentItem);
						currentItem = null;
					}

					/* Reset the display state and return to idle */
					displayDirty = false;
					fullScreen = false;

					synchronized(lock) {
						if(state == 3)
							state = 0;
					}
				}
			}
		}

		/* Update metadata */
		if(state == 9) {

			// Only ".mp3" resources, local files and URIs without a scheme are queried. http and
			// rtsp URIs get no player, so their value is null.
			Player player = null;
			try {

				if(this.mediaUri.startsWith("lres://")) {
					InputStream resource = getClass().getResourceAsStream(mediaUri.substring(7));
					if (resource != null && this.mediaUri.endsWith(".mp3"))
						player = Manager.createPlayer(resource, "audio/mp3");
				} else if(!(this.mediaUri.startsWith("http://") || this.mediaUri.startsWith("rtsp://"))) {

					if (!this.mediaUri.startsWith("file:///")) {
						this.mediaUri = "file:///" + this.mediaUri;
					}

					/* Simple files, just use plain URI */
					player = Manager.createPlayer(this.mediaUri);
				}

				/* Update metadata */
				if(player != null) {

					player.realize();
					MetaDataControl metadataControl = (MetaDataControl) ((Controllable) player).getControl("MetaDataControl");
					if(metadataControl == null) {

						Control controls[] = ((Controllable) player).getControls();
						if(controls != null)
							for(int i = 0; i < controls.length; i++)
								if(controls[i] instanceof MetaDataControl)
									metadataControl = (MetaDataControl) controls[i];
					}

					if (metadataControl != null) {

						this.metadata.clear();

						/* Fetch the keys one by one, a failing key is stored as an empty value */
						for(int i = metadataKeys.length - 1; i >= 0; i--) {

							try {
								// Hashtable rejects null values, so a key whose value is null ends
								// up in the catch and is stored as "". requestFrame turns "" back
								// into null before delivery.
								this.metadata.put(metadataKeys[i], metadataControl.getKeyValue(metadataKeys[i]));
							} catch (Exception e) {

								this.metadata.put(metadataKeys[i], "");
							}
						}
						// A key outside metadataKeys is not in the table, so it is asked of the
						// control directly.
						this.metadataValue = (String) this.metadata.get(this.metadataKey);
						if(this.metadataValue == null)
							this.metadataValue = metadataControl.getKeyValue(this.metadataKey);
					}
				} else {

					this.metadata.clear();
					this.metadataValue = null;
				}
			} catch (Exception e) {

				/* Flush it instantly */
				this.metadata.clear();
				this.metadataValue = null;

			} finally {

				if(player != null) {

					player.close();
					platform.setDetailMode(false);
				}
			}
			// Set even after a failure, so the query always ends with a delivery, possibly null,
			// and state 9 is always left.
			this.metadataReady = true;
		}

		/* Open for a new action */
		synchronized(lock) {

			// Clearing worker under the lock lets requestFrame start the next step.
			worker = null;
		}
	}

	private void applyVolume(Player player) {

		/* We have to make no assumptions about the VolumeControl existing or if sound is even available */
		try {

			VolumeControl control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			if(control != null) {

				// setLevel returns the level actually applied, so volume keeps the device's value
				// instead of the requested one.
				if(volume != control.getLevel())
					volume = control.setLevel(volume);
				if(muted != control.isMuted())
					control.setMute(muted);
			}
		} catch (Exception e) {
		}
	}

	public final int getEffectiveVolume() {
		// Muting reports 0 without changing the stored volume.
		return muted ? 0 : volume;
	}

	private void initVideo(Canvas canvas) {

		this.canvas = canvas;
		if(currentItem != null) {

			// A non-null sourceSize marks the item as initialized. resetItem clears it so the next
			// use queries the video control again.
			if(currentItem.sourceSize != null) {

				/* Already initialized, nothing more to do now */
				return;
			}
			if(currentItem.player != null) {

				final Player player = (Player) currentItem.player;
				try {

					/* Audio streams have no video */
					if(currentItem.audioOnly) {

						return;
					}

					VideoControl videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
					displayModeControl = (DisplayModeControl) ((Controllable) player).getControl("DisplayModeControl");
					if(videoControl != null) {

						/* Save it for later without initializing the video system just yet... */
						currentItem.sourceSize = new int[2];
						currentItem.sourceSize[0] = videoControl.getSourceWidth();
						currentItem.sourceSize[1] = videoControl.getSourceHeight();
						currentItem.videoControl = videoControl;
						currentItem.layoutPending = true;
					} else {

						/* No video control, must be audio */
						currentItem.audioOnly = true;
					}

				} catch (Exception e) {

					currentItem.dispatchEvent(7);
					if(player != null) {

						player.close();
						platform.setDetailMode(false);
						currentItem.player = null;
						resetItem(currentItem);
						currentItem = null;
					}
				}
			}
		}
	}

	private void layoutVideo(Canvas canvas) {

		try {

			if(currentItem.videoControl != null) {

				/* Swap the dimensions for rotated display modes */
				if(currentItem.rotation <= -4096 || currentItem.rotation >= 4096) {
					// Width and height are swapped before the center conversion, so the halves use
					// the rotated size.
					int temp = currentItem.rect[3];
					currentItem.rect[3] = currentItem.rect[2];
					currentItem.rect[2] = temp;
				}

				/* Convert the center coordinates to top-left ones */
				currentItem.rect[0] = currentItem.rect[0] - (currentItem.rect[2] >> 1);
				currentItem.rect[1] = currentItem.rect[1] - (currentItem.rect[3] >> 1);

				final VideoControl videoControl = (VideoControl) currentItem.videoControl;

				// Each close path calls setDetailMode(false) to pair with this call.
				platform.setDetailMode(true);

				/* Show as overlay so it can be placed on top of other items */
				videoControl.initDisplayMode(257, canvas);
				videoControl.setDisplayLocation(currentItem.rect[0], currentItem.rect[1]);
				videoControl.setDisplaySize(currentItem.rect[2], currentItem.rect[3]);

				videoDisplayed = true;
			}

		} catch (Exception e) {

			currentItem.dispatchEvent(7);
		}
	}

	private void updateVideo() {

		// Only an audio-only item or a laid-out video is updated. This also holds for the first
		// call, made from run before start.
		if(currentItem == null || (!videoDisplayed && !currentItem.audioOnly))
			return;
		if(currentItem.player == null)
			return;

		final Player player = (Player) currentItem.player;
		try {

			/* Keep the volume in sync */
			applyVolume(player);

			/* Update display mode, position, size and visibility if anything changed */
			VideoControl videoControl = (VideoControl) currentItem.videoControl;
			if(videoControl != null) {

				// lastDisplayMode is static and shared by all instances. Integer.MIN_VALUE forces
				// the first call to set a mode.
				if(displayModeControl != null && lastDisplayMode != currentItem.rotation) {

					if(currentItem.rotation <= -4096)
						displayModeControl.setDisplayMode(80);
					else if(currentItem.rotation >= 4096)
						displayModeControl.setDisplayMode(96);
					else
						displayModeControl.setDisplayMode(0);
					lastDisplayMode = currentItem.rotation;
				}

				if(videoControl.getDisplayX() != currentItem.rect[0] || videoControl.getDisplayY() != currentItem.rect[1]) {

					videoControl.setDisplayLocation(currentItem.rect[0], currentItem.rect[1]);
				}
				if(videoControl.getDisplayWidth() != currentItem.rect[2] || videoControl.getDisplayHeight() != currentItem.rect[3]) {

					videoControl.setDisplaySize(currentItem.rect[2], currentItem.rect[3]);
				}
				// Visibility 3 (hide requested) becomes 2 (hidden), and 1 (show requested) becomes
				// 4. setItemVisible only moves 2 or 3 to 1, and 0 or 1 to 3.
				if(currentItem.visibility == 3) {

					videoControl.setVisible(false);
					currentItem.visibility = 2;
				} else if (currentItem.visibility == 1) {

					videoControl.setVisible(true);
					currentItem.visibility = 4;
				}

				/* Switch between full screen and the saved layout */
				if(displayDirty) {

					// The layout is saved before expanding to the canvas and restored on leaving
					// full screen. displayDirty is cleared even when there is no
					// DisplayModeControl, so the switch is then dropped.
					if(displayModeControl != null) {
						if(fullScreen) {

							savedX = currentItem.rect[0];
							savedY = currentItem.rect[1];
							savedHeight = currentItem.rect[3];
							savedWidth = currentItem.rect[2];
							currentItem.rect[0] = 0;
							currentItem.rect[1] = 0;
							currentItem.rect[2] = canvas.getWidth();
							currentItem.rect[3] = canvas.getHeight();
							displayModeControl.setDisplayMode(80);
						} else {

							currentItem.rect[2] = savedWidth;
							currentItem.rect[3] = savedHeight;
							currentItem.rect[0] = savedX;
							currentItem.rect[1] = savedY;
							displayModeControl.setDisplayMode(0);
						}
					}
					displayDirty = false;
				}
			}

			/* Take the pending command */
			byte commandType;
			long commandArg;
			synchronized(lock) {

				// The command is taken and cleared under the lock, so each command runs once.
				commandType = pendingCommand;
				commandArg = seekOffset;
				pendingCommand = 0;
				seekOffset = 0;
			}
			switch(commandType) {
			case 1:

				/* Play */
				currentItem.dispatchEvent(1);
				player.start();
				if(fullScreen)
					/* Restore full screen after resuming */
					displayDirty = true;
				break;

			case 2:

				/* Pause */
				player.stop();
				break;

			case 4:

				/* Seek to an absolute position */
				long max = player.getDuration();
				if(max != -1) {

					// Positions are in microseconds and clamped only when the duration is known.
					// For a 60 s clip, a seek to 70 s finishes the item instead of seeking.
					if(commandArg < 0)
						commandArg = 0;
					else if (commandArg > max) {

						finish(currentItem);
						break;
					}
				}

				currentItem.dispatchEvent(1);
				player.setMediaTime(commandArg);
				// The extra event is sent only when the player was already running before the
				// seek.
				if(player.getState() == Player.STARTED)
					currentItem.dispatchEvent(5);
				player.start();
				break;

			case 5:

				/* Skip relative to the current position */
				long mediaTime = player.getMediaTime();
				if(mediaTime != -1) {

					max = player.getDuration();
					// Relative skip. At 10 s, an argument of -15 s gives -5 s, which is clamped to
					// 0. When the current time is unknown (-1), the skip is dropped.
					commandArg += mediaTime;
					if(max != -1) {

						if(commandArg < 0)
							commandArg = 0;
						else if (commandArg > max) {

							finish(currentItem);
							break;
						}
					}

					currentItem.dispatchEvent(1);
					player.setMediaTime(commandArg);
					if(player.getState() == Player.STARTED)
						currentItem.dispatchEvent(5);
					player.start();
				}
				break;
			}

		} catch (Exception e) {

			currentItem.dispatchEvent(7);
			if(player != null) {

				player.close();
				platform.setDetailMode(false);
				currentItem.player = null;
				resetItem(currentItem);
				currentItem = null;
			}
			return;
		}
	}

	/* Takes center coordinates and stores the top-left position and size of the item */
	public static void setDisplayRect(PlayerListenerBase item, int x, int y, int width, int height, int rotation, int xOff, int yOff) {

		if(item == null)
			return;
		if (item.audioOnly)
			return;

		item.rotation = rotation;

		if(item.rotation <= -4096 || item.rotation >= 4096) {

			/* Swap the dimensions for rotated display modes */
			int temp = width;
			width = height;
			height = temp;
		}
		// The center is converted to top-left using half the size. For example, center (120,160)
		// at 100x80 gives (70,120).
		item.rect[0] = x - (width >> 1);
		item.rect[1] = y - (height >> 1);
		item.rect[2] = width;
		item.rect[3] = height;
	}

	public static void setItemVisible(PlayerListenerBase item, boolean visible) {

		if(item == null)
			return;
		// Requests only move between shown and hidden states, so a repeated request has no effect.
		if(visible) {

			if(item.visibility == 2 || item.visibility == 3)
				item.visibility = 1;
		} else {

			if(item.visibility == 0 || item.visibility == 1)
				item.visibility = 3;
		}
	}

	public final void setFullScreen(boolean fullScreen) {

		if(this.fullScreen != fullScreen) {

			this.fullScreen = fullScreen;
			displayDirty = true;
		}
	}

	public static boolean isSnapshotSupported() {

		return false;
	}

	public final void sendCommand(PlayerListenerBase item, byte command, long arg) {

		synchronized(lock) {

			// Play, pause and seek commands apply only to the current item while it is loaded or
			// playing, and a newer command replaces an older one. A seek for any other item is
			// stored in item.mediaTime and applied when that item starts.
			if((state == 4 || state == 3) && currentItem == item) {

				if(command != 3) {

					pendingCommand = command;
					seekOffset = arg;
				} else {

					finish(currentItem);
				}
			} else if (state == 2 && command == 3) {

				/* End requested while loading, handled once the player is created */
				pendingCommand = command;
			} else if((command == 5 || command == 4) && item != null) {

				/* Remember the position for when the item is started */
				item.mediaTime = arg;
			}
		}
	}

	public final boolean requestFrame(Object view, int[] rect) {

		final Canvas canvas = (Canvas) view;
		synchronized(lock) {

			this.canvas = canvas;
			switch(state) {

			case 0:
				/* Done for the moment */
				return false;

			case 9:
				/* Deliver the requested metadata value */
				if(this.metadataReady) {

					final String metadataValue;
					// An empty value, including one stored for a failed key, is delivered as null.
					if((metadataValue = this.metadataValue) != null && metadataValue.equals(""))
						this.metadataValue = null;
					this.platform.deliverMetadata(this.metadataValue);
					this.metadataReady = false;
					// The lock is already held here, and entering it again is allowed.
					synchronized(lock) {
						state = resumeState;
					}
				}
				return false;

			case 1:
			case 5:

				if(worker == null) {

					// A queued load waits here until the pending item is ready. A close (state 5)
					// is handed over at once, and so is a camera load (state 8).
					if(state == 1) {

						/* Wait until the pending item is ready */
						if(!pendingItem.ready) {

							return false;
						}
						state = 2;
					} else {

						state = 6;
					}
					loadingItem = pendingItem;
					pendingItem = null;
					// A camera load (state 8) moves straight to loading and does not wait for the
					// ready flag.
					worker = new Thread(this);
					worker.start();
				}
				return false;

			case 8:

				/* Load the camera player */
				if(worker == null) {

					state = 2;
					loadingItem = pendingItem;
					pendingItem = null;
					worker = new Thread(this);
					worker.start();
				}
				return false;

			case 3:

				/* Initialize the video display and start playback */
				if(this.worker == null) {

					if(this.currentItem != null) {
						if(!this.currentItem.audioOnly) {

							initVideo(canvas);
							if(this.pendingDisplay) {
								layoutVideo(canvas);
							}
						} else {

							this.pendingDisplay = true;
						}
					}
					// Playback starts only once pendingDisplay is set. Audio-only items set it
					// themselves, while video waits for it and lays out the display first.
					if(this.pendingDisplay) {

						if(this.currentItem != null) {

							this.worker = new Thread(this);
							this.worker.start();
						} else {

							this.state = 0;
						}
					}
				}
				return false;

			case 4:
				/* Write the display rectangle to the provided buffer */
				if(this.currentItem != null) {

					if(rect != null && this.currentItem.rect != null) {

						updateVideo();

						/* It might have been closed by an error */
						if(this.currentItem != null) {
							// A visibility of 4 (just made visible) is reported as false once and
							// then reset to 0. Only 0 or 1 copy the rectangle out.
							if(!this.currentItem.audioOnly && (this.currentItem.visibility == 0 || this.currentItem.visibility == 1)) {

								System.arraycopy(this.currentItem.rect, 0, rect, 0, 4);
								return true;
							} else if (this.currentItem.visibility == 4) {

								this.currentItem.visibility = 0;
								return false;
							}
						} else {

							this.state = 0;
						}
					}
					return false;
				} else {

					return false;
				}

			default:
				return false;
			}
		}
	}

	public static byte[] takeSnapshot(PlayerListenerBase item) {
		if(!(item instanceof MediaPlayerListener))
			return null;

		MediaPlayerListener camera = (MediaPlayerListener) item;
		if(!camera.getSource().equals("capture://video"))
			return null;

		try {
			if(camera.videoControl == null)
				return null;

			// A null format requests the platform's default snapshot encoding.
			return ((VideoControl) camera.videoControl).getSnapshot(null);
		} catch (MediaException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
	}

	public final boolean startRecording(PlayerListenerBase item) {
		// Only one recording at a time. A second call returns false until stopRecording.
		if(this.recordControl != null)
			return false;

		if(!(item instanceof MediaPlayerListener))
			return false;

		MediaPlayerListener camera = (MediaPlayerListener) item;
		if(!camera.getSource().equals("capture://video"))
			return false;

		try {
			if(camera.videoControl == null)
				return false;

			this.recordControl = (RecordControl) ((Player) camera.player).getControl("RecordControl");

			if(this.recordControl == null)
				return false;
			else {
				this.recordBuffer = new ByteArrayOutputStream();
				this.recordControl.setRecordStream(this.recordBuffer);
				this.recordControl.startRecord();
				// Marks the camera as started, so media time is reported while recording.
				started = true;
				return true;
			}
		} catch (SecurityException e) {

			this.recordControl = null;
			return false;
		}
	}

	public final byte[] stopRecording() {
		if(this.recordControl != null) {
			try {
				// Recording is committed into the buffer, and then the camera player is scheduled
				// to close through command 3.
				this.recordControl.stopRecord();
				started = false;
				this.recordControl.commit();

				/* Schedule the camera player for termination */
				sendCommand(this.currentItem, (byte) 3, -1);
			} catch (SecurityException e) {

				this.recordControl = null;
				return null;
			} catch (IOException e) {

				this.recordControl = null;
				return null;
			}
			this.recordControl = null;

			return this.recordBuffer.toByteArray();
		}
		return null;
	}

	public final void open(String uri, String key) {

		synchronized(lock) {

			/* No metadata while a worker loads or closes a player */
			if(this.worker != null) {

				this.platform.deliverMetadata(null);
				return;
			}
			// The state before the metadata query is saved. While state is 9, load, prepare and
			// finish write their target into resumeState instead, so the query is never
			// interrupted. requestFrame restores resumeState once the value is delivered.
			this.resumeState = this.state;
			this.state = 9;
		}

		/* Use the cached metadata if the same media was queried before */
		if(this.mediaUri != null && (uri.equals(this.mediaUri) || uri.equals(this.mediaUri.substring("file:///".length())) || (uri.startsWith("file:///") && this.mediaUri.equals(uri.substring("file:///".length()))))) {

			if((this.metadataValue = (String) this.metadata.get(key)) != null) {

				this.metadataReady = true;
				return;
			}
		} else {

			/* Nuke it */
			this.metadata.clear();
		}

		/* Set and init */
		this.mediaUri = uri;
		this.metadataKey = key;
		this.worker = new Thread(this);
		this.worker.start();
	}
}
