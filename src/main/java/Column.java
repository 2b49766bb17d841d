//------------------------------------------------------------------------------------------
public final class Column
{
public String name;
/**
 * Starts at -1 until a type is assigned.
 */
public int type = -1;
public int width = -1; // not specified=-1
}
