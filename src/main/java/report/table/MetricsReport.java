/*
 * Collects transfer estimates and writes them to the log as an eleven-column table. Each accepted
 * entry adds its byte count to a running total and its phase six and phase seven seconds to both a
 * running sum and a running maximum. printReport then builds the table through a TablePrinter: a
 * title row, a totals row, column headers and one row per entry, each followed by a dashed
 * separator. All entries must be added before printReport, because the totals row reads the
 * running fields at that moment.
 */
package report.table;

import app.data.TransferEstimate;

import java.util.ArrayList;
import java.util.List;

public class MetricsReport
{
    /**
     * Byte count summed over accepted entries, shown in the totals row and used as the data amount
     * for each rate in that row.
     */
    private long totalSize;
    /**
     * Sum and maximum of the entries' phase six seconds; useSum decides which one feeds the totals
     * row, and the same holds for the phase seven pair below.
     */
    private double sumFirst, maxFirst;
    private double sumSecond, maxSecond;
    private boolean useSum;
    /**
     * Passed as is to the last totals column, whatever useSum is.
     */
    private double baseline;
    /**
     * Accepted entries in insertion order, stored untyped and cast back to TransferEstimate in
     * printReport.
     */
    List rows;

    /**
     * MetricsReport class with methods for writing a table to the log
     *
     * @param useSum True to sum the phase times of all entries, false to use their maximum
     * @param baseline Duration used for the total migration column
     */
    public MetricsReport(boolean useSum, double baseline)
    {
        this.useSum = useSum;
        this.baseline = baseline;
        rows = new ArrayList();
    }

    /**
     * Adds a {@link TransferEstimate} object.
     *
     * @param entry The TransferEstimate object
     */
    public void addEntry(TransferEstimate entry)
    {
        // An entry with a null label is dropped from both totals and rows, because its label
        // becomes a Cell value whose length TablePrinter reads.
        if(entry.getLabel() == null)
        {
            return;
        }

        totalSize += entry.getTotalBytes();
        // Maxima start at zero, so two entries with phase six times of 3 and 5 seconds leave
        // maxFirst at 5 and sumFirst at 8.
        maxFirst = java.lang.Math.max(maxFirst, entry.getPhaseSixSeconds());
        sumFirst += entry.getPhaseSixSeconds();
        maxSecond = java.lang.Math.max(maxSecond, entry.getPhaseSevenSeconds());
        sumSecond += entry.getPhaseSevenSeconds();
        rows.add(entry);
    }

    /**
     * Writes report table to the log
     */
    public void printReport()
    {
        // The first row added fixes the printer's column count, so every row built here has eleven
        // cells.
        TablePrinter printer = new TablePrinter();
        printer.addSeparator(new SeparatorRow(new Cell[10]));

        // Title
        printer.addRow(new Row(new Cell[] {
                new Cell(""),
                new Cell(""),
                new Cell(""),
                new Cell(""),
                new Cell(""),
                new Cell(""),
                new Cell(""),
                new Cell("Size"),
                new Cell("Network Application Layer"),
                new Cell("Network Environment Layer"),
                new Cell("Migration")
            }));
        // The empty leading cells push the title labels over the last four columns, the ones
        // filled in the totals row below.
        printer.addSeparator(new SeparatorRow(new Cell[10]));
    
        // Total values 
        printer.addRow(new Row(new Cell[] {
                new Cell("Migration"),
                new Cell(""),
                new Cell(""),
                new Cell(""),
                new Cell(""),
                new Cell(""),
                new Cell(""),
                new Cell(TransferEstimate.formatSize(totalSize)),
                new Cell(TransferEstimate.formatDurationAndRate(totalSize, useSum ? sumFirst : maxFirst)),
                new Cell(TransferEstimate.formatDurationAndRate(totalSize, useSum ? sumSecond : maxSecond)),
                new Cell(TransferEstimate.formatDurationAndRate(totalSize, baseline))
            }));
        // With phase six times of 3 and 5 seconds, useSum true reports 8 seconds over totalSize
        // and false reports 5 seconds.
        printer.addSeparator(new SeparatorRow(new Cell[10]));
    
        // Column headers
        printer.addRow(new Row(new Cell[] {
                new Cell("Data Class"),
                new Cell("Item Count"),
                new Cell("Size"),
                new Cell("Prep"),
                new Cell("Export"),
                new Cell("Serialization"),
                new Cell("File I/O"),
                new Cell("Network Application Layer"),
                new Cell("Network Environment Layer"),
                new Cell("Import"),
                new Cell("Migration")
            }));
        printer.addSeparator(new SeparatorRow(new Cell[10]));

        // Entries
        for (TransferEstimate entry : (List<TransferEstimate>) rows)
        {
            // Cells follow the header order, so Prep shows phase two, the Network columns show
            // phases six and seven, and Migration shows phase one.
            Cell[] row =
            {
                new Cell(entry.getLabel()),
                new Cell(entry.getItemCountText()),
                new Cell(entry.formatBytes()),
                new Cell(entry.formatPhaseTwoDuration()),
                new Cell(entry.formatPhaseThreeTime()),
                new Cell(entry.formatPhaseFourTime()),
                new Cell(entry.formatPhaseFiveTime()),
                new Cell(entry.formatPhaseSixTime()),
                new Cell(entry.formatPhaseSevenTime()),
                new Cell(entry.formatPhaseEightTime()),
                new Cell(entry.formatPhaseOneTime())
            };

            printer.addRow(new Row(row));
        }

        printer.addSeparator(new SeparatorRow(new Cell[10]));
        // Printing happens last because column widths grow with every added row.
        printer.print();
    }
}
