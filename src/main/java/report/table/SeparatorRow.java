/*
 * Marks a row that TablePrinter prints as a dashed line, ignoring its cells.
 */
package report.table;

public class SeparatorRow extends Row
{
    public SeparatorRow(Cell[] row)
    {
        super(row);
    }
}
