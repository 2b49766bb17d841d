import java.util.Vector;

public final class BoxMetrics
{
	public int countBits;
	public int indexBits;
	public int colorBits;
	public int valueBits;
	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;
	public int paddingBottom;
	public int borderLeft;
	public int borderTop;
	public int borderRight;
	public int borderBottom;

	public MetricsState state = new MetricsState();

	public static final class MetricsState
	{
		MetricsState()
		{
		}

		public int count;

		@SuppressWarnings("unchecked")
		public Vector names;

		@SuppressWarnings("unchecked")
		public Vector values;

		@SuppressWarnings("unchecked")
		public Vector flags;
	}

	@SuppressWarnings("unchecked")
	public BoxMetrics()
	{
		this.state.names = new Vector();
		this.state.values = new Vector();
		this.state.flags = new Vector();
	}

	@SuppressWarnings("unchecked")
	public final void reset()
	{
		this.state = new MetricsState();

		this.state.names = new Vector();
		this.state.values = new Vector();
		this.state.flags = new Vector();
	}

	public final BoxMetrics copy()
	{
		BoxMetrics m = new BoxMetrics();

		m.countBits = this.countBits;
		m.indexBits = this.indexBits;
		m.colorBits = this.colorBits;
		m.valueBits = this.valueBits;
		m.paddingLeft = this.paddingLeft;
		m.paddingTop = this.paddingTop;
		m.paddingRight = this.paddingRight;
		m.paddingBottom = this.paddingBottom;
		m.borderLeft = this.borderLeft;
		m.borderTop = this.borderTop;
		m.borderRight = this.borderRight;
		m.borderBottom = this.borderBottom;

		m.state = this.state;

		return m;
	}

	public final void copyFrom(BoxMetrics m)
	{
		this.countBits = m.countBits;
		this.indexBits = m.indexBits;
		this.colorBits = m.colorBits;
		this.valueBits = m.valueBits;
		this.paddingLeft = m.paddingLeft;
		this.paddingTop = m.paddingTop;
		this.paddingRight = m.paddingRight;
		this.paddingBottom = m.paddingBottom;
		this.borderLeft = m.borderLeft;
		this.borderTop = m.borderTop;
		this.borderRight = m.borderRight;
		this.borderBottom = m.borderBottom;

		this.state = m.state;
	}
}
