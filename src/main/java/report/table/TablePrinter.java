package report.table;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Right-aligns each column to its widest cell and logs the table line by line. Add rows first,
 * then call print.
 */
public class TablePrinter
{
    private int[] columnWidths;
    private List rowList;

    public TablePrinter()
    {
        rowList = new ArrayList(); 
    }

    /**
     * Returns an empty string for a zero or negative amount.
     */
    private String spaces(int amount)
    {
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < amount; i++)
        {
            builder.append(' ');
        }

        return builder.toString();
    }

    // Returns a dashed line spanning the whole table width
    private String separatorLine()
    {
        // Total width is the column sum, plus three per column (two margin spaces and one bar),
        // plus one. Widths 3 and 5 give 8 + 6 + 1 = 15.
        int width = 0;

        for(int value : columnWidths)
        {
            width += value;
        }

        // amount of space + leftMar + rightMar + sep * sepCount
        width += (columnWidths.length * 2) + (columnWidths.length * 1) + 1;

        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < width; i++)
        {
            builder.append("-");
        }

        return builder.toString();
    }

    // Returns a string with desired length padded with spaces 
    private String padLeft(String value, int length)
    {
        // The count is never negative here because columnWidths holds each column's maximum.
        int numSpaces = length - value.length();
        return java.lang.String.format(Locale.US, "%s%s", spaces(numSpaces), value);
    }

    /**
     * Adds row to table
     *
     * @param row The row to add
     */
    public void addRow(Row row)
    {
        // The first row added sets the column count. A longer later row would index past
        // columnWidths.
        if(columnWidths == null)
        {
            columnWidths = new int[row.getCells().length];
        }

        // Loop throughout cells and calculate each column's max length
        int i = 0;
        for(Cell cell : row.getCells())
        {
            // A null cell value throws here, so every regular row needs non-null values.
            columnWidths[i] = java.lang.Math.max(columnWidths[i], cell.getValue().length());
            i++;
        }

        rowList.add(row);
    }

    /**
     * Adds separator to table
     *
     * @param row The separator to add
     */
    public void addSeparator(SeparatorRow row)
    {
        rowList.add(row);
    }

    /**
     * Writes the table to the log, line by line
     */
    public void print()
    {
        // At least one regular row must have been added, since separatorLine reads columnWidths.
        String separatorLine = separatorLine();
        List printable = new ArrayList();

        for(Object objRow : rowList)
        {
            if(objRow instanceof SeparatorRow)
            {
                printable.add(separatorLine);
                continue;
            }

            Row simpleRow = (Row) objRow;
            int cellCount = 0; // columnWidths index
            StringBuilder builder = new StringBuilder();

            builder.append("| ");

            // Renders a row as "| a | b | ", with each cell padded on the left.
            for(Cell cell : simpleRow.getCells())
            {
                builder.append(padLeft(cell.getValue(), columnWidths[cellCount]));
                builder.append(" | ");

                cellCount++;
            }

            printable.add(builder.toString());
        }

        for(String line : (List<String>) printable)
        {
            Logger.log("m2ios", line);
        }
    }
}
