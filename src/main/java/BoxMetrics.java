/*
 * Holds the integer settings a decoder reads records with, plus one MetricsState of name, colour
 * and flag vectors that the records index. copy() and copyFrom() duplicate every int field but
 * hand over the same MetricsState object, so table contents stay common to all copies; reset() is
 * the only way an instance gets a fresh holder with three empty vectors.
 */
import java.util.Vector;

/**
 * The settings a scene header gives for decoding its records: the bit widths of counts, indices, colours and
 * values, and the tables (colours) that records refer to by index.
 */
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

	public MetricsState tables = new MetricsState();

	public static final class MetricsState
	{
		MetricsState()
		{
		}

		public int count;

		public Vector names;

		public Vector colors;

		public Vector flags;
	}

	public BoxMetrics()
	{
		this.tables.names = new Vector();
		this.tables.colors = new Vector();
		this.tables.flags = new Vector();
	}

	public final void reset()
	{
		// A new holder rather than emptied vectors, so a copy taken earlier keeps the old tables
		// intact.
		this.tables = new MetricsState();

		this.tables.names = new Vector();
		this.tables.colors = new Vector();
		this.tables.flags = new Vector();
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

		// Shared, not duplicated: an element added through m.tables.colors is visible through this
		// instance as well.
		m.tables = this.tables;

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

		this.tables = m.tables;
	}
}
