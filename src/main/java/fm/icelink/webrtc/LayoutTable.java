/*
 * Holds a grid's column and row counts and the pixel size of one cell; everything is set once in
 * the constructor and only read afterwards.
 */
package fm.icelink.webrtc;

/**
 * A grid of equal cells: column and row counts and the size of one cell.
 */
public class LayoutTable
{
    /**
     * The counts are doubles while the cell sizes are ints, so products of the two come out as
     * double.
     */
    private double _columnCount;
    private double _rowCount;
    private int _cellWidth;
    private int _cellHeight;

    /**
     * Nothing is validated; zero or negative counts and sizes are kept as given.
     */
    public LayoutTable(double columnCount, double rowCount, int cellWidth, int cellHeight)
    {
        _columnCount = columnCount;
        _rowCount = rowCount;
        _cellWidth = cellWidth;
        _cellHeight = cellHeight;
    }

    public double getColumnCount()
    {
        return _columnCount;
    }

    public double getRowCount()
    {
        return _rowCount;
    }

    public int getCellWidth()
    {
        return _cellWidth;
    }

    public int getCellHeight()
    {
        return _cellHeight;
    }
}
