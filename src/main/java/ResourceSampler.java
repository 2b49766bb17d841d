public final class ResourceSampler {

	public long value = 0;
	public long secondaryValue = 10000;
	public long interval = -1;
	private long lastSample = 0;
	private boolean oneShot = false;
	private String resourceName;
	
	private SceneRunner host;
	public byte phase = 1;
	private byte kind = -1;
	private Object target = null;
	
	public SensorReader handle = null;
	
	public ResourceSampler(SceneRunner host, byte kind, Object target, String resourceName) {
		this.host = host;
		this.kind = kind;
		this.target = target;
		this.resourceName = resourceName;
	}

	public final boolean isActive() {
		
		switch (this.kind) {	
			case 1:
				return false;
		}		

		switch (this.phase) {
			case 0:
				return false;
			case 2:
				return false;				
		}

		return true;
	}

	public final void sample(int time) {

		MidletPlatform p = null;

		if (this.host == null)
			return;

		// these kinds look up a node by its resource name (7 to 10 a text node)
		if (this.kind == 7 || this.kind == 8 || this.kind == 9 || this.kind == 10 || this.kind == 12) {

			if (this.resourceName == null || (this.kind != 12 && !(this.host.findNode(this.resourceName) instanceof TextElement)))
				return;
		}

		if (this.kind != 0 && this.kind != 1) {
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
			if ((p = this.host.host) != null && this.target != null) {
				TypedValue t = (TypedValue) this.target;

				if (t != null && t.context != null) {

					TypedValue s = null;
					if (t.context instanceof ObjectPlacement) {
						s = ((ObjectPlacement) t.context).source;
					} else if (t.context instanceof TimedNode) {
						s = ((TimedNode) t.context).target;
					}

					if (s != null && s.context != null) {

						long d = 0;
						long total = 0;

						d = p.getMediaTime((PlayerListenerBase) s.context) / 1000;

						if (this.kind == 0) {
							this.secondaryValue = p.getMediaDuration((PlayerListenerBase) s.context) / 1000;
						}

						this.value = d;
					}
				}
			}

			break;
		case 2: {
			switch (this.phase) {
			case 2:
				this.value = 100;
				break;
			default:
				if ((p = this.host.host) != null) {
					int usage = p.getVolume();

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
			switch (this.phase) {
			case 1:
				this.secondaryValue = ((int) Runtime.getRuntime().totalMemory()) / 1024;
				break;
			case 2:
				this.value = ((int) Runtime.getRuntime().totalMemory()) / 1024;
				return;
			}
			System.gc();
			this.value = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
					.freeMemory()) / 1024;
			
			break;
			
		case 4: {
			p = this.host.host;

			if (p != null) {
				this.value = Downloader.getProgress();
			}

			break;
		}

		case 5: {
			p = this.host.host;

			if (p != null) {
				this.value = FileUploader.getProgress();
			}

			break;
		}

		case 6: {
			Object v;
			switch (this.phase) {
			case 1:
				v = ResponseCache.getInstance().getTotalSize();

				if (v instanceof Integer)
					this.secondaryValue = ((Integer) v).intValue() >> 10;
				else if (v instanceof String)
					this.secondaryValue = 0;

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
			TextElement s = (TextElement) this.host.findNode(this.resourceName);

			long[] range = s.getVerticalRange();
			switch (this.phase) {
			case 1:
			default:
				this.secondaryValue = range[0];
				this.value = range[1];
				break;
			case 2:
				this.value = range[0];
				break;
			}

			break;
		}

		case 8: {
			TextElement s = (TextElement) this.host.findNode(this.resourceName);

			long[] range = s.getVerticalRange();
			switch (this.phase) {
			default:
				this.secondaryValue = range[0];
				this.value = this.secondaryValue - range[1];
				break;
			case 2:
				this.value = range[0];
				break;
			}

			break;
		}

		case 9: {
			TextElement s = (TextElement) this.host.findNode(this.resourceName);

			long[] range = s.getHorizontalRange();
			switch (this.phase) {
			case 1:
			default:
				this.secondaryValue = range[0];
				this.value = range[1];
				break;
			case 2:
				this.value = range[0];
				break;
			}

			break;
		}

		case 10: {
			TextElement s = (TextElement) this.host.findNode(this.resourceName);

			long[] range = s.getHorizontalRange();
			switch (this.phase) {
			default:
				this.secondaryValue = range[0];
				this.value = this.secondaryValue - range[1];
				break;
			case 2:
				this.value = range[0];
				break;
			}

			break;
		}

		case 11:
			switch (this.phase) {
			default:
				p = this.host.host;
				if (p != null) {
					this.value = p.getBrightness();
				}
				break;
			case 2:
				this.value = 100;
			}

			break;

		case 12: {
			p = this.host.host;

			Node n = this.host.findNode(this.resourceName);

			TypedValue t = null;
			if (n instanceof ObjectPlacement) {
				t = ((ObjectPlacement) n).source;
			} else if (n instanceof TimedNode) {
				t = ((TimedNode) n).target;
			}

			PlayerListenerBase f = t != null ? (PlayerListenerBase) t.context : null;

			long d = 0;
			long total = 0;
			switch (this.phase) {
			case 1:
			default:
				if (p != null && f != null) {
					d = p.getMediaTime(f) / 1000;

					if (this.phase == 1) {
						this.secondaryValue = p.getMediaDuration(f) / 1000;
					}

					this.value = d;
				}
				break;
			case 2:
				if (p != null && f != null) {
					this.value = p.getMediaDuration(f) / 1000;
				}
				break;
			}

			break;
		}

		case 13: {
			switch (this.phase) {
			default:
				p = this.host.host;
				if (p != null) {
					this.value = p.readSensor(this.handle, 0, 0);
				}
				break;
			case 2:
				this.value = 100;
			}

			break;
		}

		case 14: {
			switch (this.phase) {
			default:
				p = this.host.host;
				if (p != null) {
					this.value = p.readSensor(this.handle, 0, 0);
				}
				break;
			case 2:
				this.value = 100;
			}

			break;
		}

		case 15:
			this.value = NetworkThroughputMonitor.getInstance().kilobytesPerSecond * 8;
			break;

		case 16: {
			Position point = this.host.getCurrentPoint();
			int w = this.host.host.getScreenWidth();
			switch (this.phase) {
			default:
				if (point != null) {
					this.value = w / 2 + point.line / 4096;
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
			Position point = this.host.getCurrentPoint();
			int h = this.host.host.getScreenHeight();

			switch (this.phase) {
			default:
				if (point != null) {
					this.value = h
							- (h / 2 + point.column / 4096);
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
		if (this.handle != null) {
			this.handle.close();
			this.handle = null;
		}
	}
}
