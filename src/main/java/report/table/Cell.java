package report.table;

public class Cell
{
    /**
     * May hold null, but TablePrinter reads its length, so table cells need a value.
     */
    private String value;

    /**
     * Cell class holding a string value
     *
     * @param value The cell's value
     */
    public Cell(String value)
    {
        this.value = value;
    }

    /**
     * Getter for cell's value
     *
     * @return value The cell's value
     */
    public String getValue()
    {
        return value;
    }
}
