/**
 * A level a node follows (linknodetolevel, linknodetodeviceinfo): sample() reads the value of its kind and
 * its maximum; mode 0 absolute, 1 relative, 2 the maximum.
 */
public final class ResourceSampler {

	public long value = 0;
	public long maximum = 10000;
	/**
	 * Minimum gap between samples for kinds other than 0 and 1; -1 allows a single sample only.
	 */
	public long interval = -1;
	private long lastSample = 0;
	private boolean oneShot = false;
	private String nodeId;
	
	private SceneRunner runner;
	public byte mode = 1;
	private byte kind = -1;
	private Object target = null;
	
	public SensorReader handle = null;
	
	public ResourceSampler(SceneRunner runner, byte kind, Object target, String nodeId) {
		this.runner = runner;
		this.kind = kind;
		this.target = target;
		this.nodeId = nodeId;
	}

	/**
	 * False for kind 1 or for mode 0 or 2; true otherwise.
	 */
	public final boolean isActive() {
		
		switch (this.kind) {	
			case 1:
				return false;
		}		

		switch (this.mode) {
			case 0:
				return false;
			case 2:
				return false;				
		}

		return true;
	}

	public final void sample(int time) {

		MidletPlatform platform = null;

		// Without a runner nothing is read and value and maximum keep their last figures.
		if (this.runner == null)
			return;

		// these kinds look up a node by its resource name (7 to 10 a text node)
		if (this.kind == 7 || this.kind == 8 || this.kind == 9 || this.kind == 10 || this.kind == 12) {

			// Checked before throttling, so a missing node does not use up a sample or the
			// one-shot.
			if (this.nodeId == null || (this.kind != 12 && !(this.runner.findNode(this.nodeId) instanceof TextElement)))
				return;
		}

		if (this.kind != 0 && this.kind != 1) {
			// Example: interval 1000, lastSample 2000: time 2500 is skipped, time 3000 samples.
			// With interval -1 the first call with a non-negative time passes, since time - 0 is
			// not below -1, then oneShot blocks every later one.
			if ((time - this.lastSample < this.interval) || oneShot) {
				return;
			}

			if (this.interval == -1) {
				oneShot = true;
			}

			this.lastSample = time;
		}

		switch (this.kind) {
			
		case 0:
		case 1:
			if ((platform = this.runner.host) != null && this.target != null) {
				TypedValue t = (TypedValue) this.target;

				if (t != null && t.bound != null) {

					TypedValue s = null;
					if (t.bound instanceof ObjectPlacement) {
						s = ((ObjectPlacement) t.bound).source;
					} else if (t.bound instanceof TimedNode) {
						s = ((TimedNode) t.bound).target;
					}

					if (s != null && s.bound != null) {

						// Player time and, for kind 0, duration are divided by 1000; nothing
						// changes unless the target's node and that node's source or target are
						// both bound.
						long d = platform.getMediaTime((PlayerListenerBase) s.bound) / 1000;

						if (this.kind == 0) {
							this.maximum = platform.getMediaDuration((PlayerListenerBase) s.bound) / 1000;
						}

						this.value = d;
					}
				}
			}

			break;
		case 2: {
			switch (this.mode) {
			case 2:
				this.value = 100;
				break;
			default:
				if ((platform = this.runner.host) != null) {
					int usage = platform.getVolume();

					// Clamped to 0..100, so -5 reads as 0 and 130 as 100.
					if (usage < 0)
						usage = 0;
					else if (usage > 100)
						usage = 100;

					this.value = usage;
				}
			}

			break;
		}
		
		case 3:
			switch (this.mode) {
			case 1:
				// Mode 1 sets maximum to total memory in kilobytes and still falls through to the
				// used-memory reading; mode 2 stores the total as value and stops.
				this.maximum = ((int) Runtime.getRuntime().totalMemory()) / 1024;
				break;
			case 2:
				this.value = ((int) Runtime.getRuntime().totalMemory()) / 1024;
				return;
			}
			System.gc();
			// Used memory after a garbage collection, in kilobytes: 3,145,728 total minus
			// 1,048,576 free gives 2048.
			this.value = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
					.freeMemory()) / 1024;
			
			break;
			
		case 4: {
			platform = this.runner.host;

			if (platform != null) {
				this.value = Downloader.getProgress();
			}

			break;
		}

		case 5: {
			platform = this.runner.host;

			if (platform != null) {
				this.value = FileUploader.getProgress();
			}

			break;
		}

		case 6: {
			Object v;
			switch (this.mode) {
			case 1:
				v = ResponseCache.getInstance().getTotalSize();

				// >> 10 divides by 1024 rounding down; a String result gives 0 and any other type
				// leaves the field unchanged. Mode 1 then falls through to the used size, as with
				// kind 3.
				if (v instanceof Integer)
					this.maximum = ((Integer) v).intValue() >> 10;
				else if (v instanceof String)
					this.maximum = 0;

				break;
			case 2:

				v = ResponseCache.getInstance().getTotalSize();

				if (v instanceof Integer)
					this.value = ((Integer) v).intValue() >> 10;
				else if (v instanceof String)
					this.value = 0;

				return;
			}

			v = ResponseCache.getInstance().getUsedSize();

			if (v instanceof Integer)
				this.value = ((Integer) v).intValue() >> 10;
			else if (v instanceof String)
				this.value = 0;

			break;
		}

		case 7: {
			TextElement s = (TextElement) this.runner.findNode(this.nodeId);

			long[] range = s.getVerticalRange();
			switch (this.mode) {
			case 1:
			default:
				// range[0] is the maximum and range[1] the position; kinds 8 and 10 count from the
				// other end, so range {300, 120} gives 120 here and 180 there.
				this.maximum = range[0];
				this.value = range[1];
				break;
			case 2:
				this.value = range[0];
				break;
			}

			break;
		}

		case 8: {
			TextElement s = (TextElement) this.runner.findNode(this.nodeId);

			long[] range = s.getVerticalRange();
			switch (this.mode) {
			default:
				this.maximum = range[0];
				this.value = this.maximum - range[1];
				break;
			case 2:
				this.value = range[0];
				break;
			}

			break;
		}

		case 9: {
			TextElement s = (TextElement) this.runner.findNode(this.nodeId);

			long[] range = s.getHorizontalRange();
			switch (this.mode) {
			case 1:
			default:
				this.maximum = range[0];
				this.value = range[1];
				break;
			case 2:
				this.value = range[0];
				break;
			}

			break;
		}

		case 10: {
			TextElement s = (TextElement) this.runner.findNode(this.nodeId);

			long[] range = s.getHorizontalRange();
			switch (this.mode) {
			default:
				this.maximum = range[0];
				this.value = this.maximum - range[1];
				break;
			case 2:
				this.value = range[0];
				break;
			}

			break;
		}

		case 11:
			switch (this.mode) {
			default:
				platform = this.runner.host;
				if (platform != null) {
					this.value = platform.getBrightness();
				}
				break;
			case 2:
				this.value = 100;
			}

			break;

		case 12: {
			platform = this.runner.host;

			Node n = this.runner.findNode(this.nodeId);

			TypedValue t = null;
			if (n instanceof ObjectPlacement) {
				t = ((ObjectPlacement) n).source;
			} else if (n instanceof TimedNode) {
				t = ((TimedNode) n).target;
			}

			PlayerListenerBase f = t != null ? (PlayerListenerBase) t.bound : null;

			long d = 0;
			switch (this.mode) {
			case 1:
			default:
				if (platform != null && f != null) {
					d = platform.getMediaTime(f) / 1000;

					// Only mode 1 updates maximum; other modes except 2 set the value alone.
					if (this.mode == 1) {
						this.maximum = platform.getMediaDuration(f) / 1000;
					}

					this.value = d;
				}
				break;
			case 2:
				if (platform != null && f != null) {
					this.value = platform.getMediaDuration(f) / 1000;
				}
				break;
			}

			break;
		}

		case 13: {
			switch (this.mode) {
			default:
				platform = this.runner.host;
				if (platform != null) {
					// Reads through handle, which release() closes.
					this.value = platform.readSensor(this.handle, 0, 0);
				}
				break;
			case 2:
				this.value = 100;
			}

			break;
		}

		case 14: {
			switch (this.mode) {
			default:
				platform = this.runner.host;
				if (platform != null) {
					this.value = platform.readSensor(this.handle, 0, 0);
				}
				break;
			case 2:
				this.value = 100;
			}

			break;
		}

		case 15:
			// Multiplied by 8, so 5 kilobytes per second gives 40.
			this.value = NetworkThroughputMonitor.getInstance().kilobytesPerSecond * 8;
			break;

		case 16: {
			Position point = this.runner.getCurrentPoint();
			int w = this.runner.host.getScreenWidth();
			switch (this.mode) {
			default:
				if (point != null) {
					// Point x is divided by 4096 and offset from the screen centre: width 240 and
					// x 8192 give 122; no point gives -1.
					this.value = w / 2 + point.x / 4096;
				} else {
					this.value = -1;
				}
				break;
			case 2:
				this.value = w;
				break;
			}

			break;
		}

		case 17: {
			Position point = this.runner.getCurrentPoint();
			int h = this.runner.host.getScreenHeight();

			switch (this.mode) {
			default:
				if (point != null) {
					// Same scaling with y flipped: height 320 and y 4096 give 320 - (160 + 1) =
					// 159.
					this.value = h
							- (h / 2 + point.y / 4096);
				} else {
					this.value = -1;
				}

				break;
			case 2:
				this.value = h;
			}
			break;
		}

		}

	}

	public final void release() {
		// Closing also nulls handle, so a second call does nothing.
		if (this.handle != null) {
			this.handle.close();
			this.handle = null;
		}
	}
}
