package report.table;

public class Row
{
    private Cell[] cells;

    /**
     * Row class holding n cells
     *
     * @param cells Cell objects to be printed in row
     */
    public Row(Cell[] cells)
    {
        // Keeps the caller's array itself, so later changes to it show here.
        this.cells = cells;
    }

    /**
     * Getter for cells
     *
     * @return cells Cells present in this row
     */
    public Cell[] getCells()
    {
        return cells;
    }
}
