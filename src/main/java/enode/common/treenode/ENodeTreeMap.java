package enode.common.treenode;

import enode.common.datapoint.AENodeDataPoint;
import enode.common.datapoint.ENodeDataPoint;
import enode.common.generic.ENode;
import enode.common.generic.ENodeHelper;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import rentaNix.main.ENodeLogger;
import rentaNix.resources.ABundleLocator;

/**
 * The detail data point report: collects every data point of every module in a tree and writes
 * them, references with their mapped point, into an Excel sheet.
 */
public class ENodeTreeMap {

    /** The points collected by {@link #getMap()}, in tree preorder. */
    public ArrayList<AENodeDataPoint> points = new ArrayList<>();
    /** The report file. */
    public File outputFile;

    private final ENodeTreeNode root;

    /**
     * @param root the root of the tree to report
     */
    public ENodeTreeMap(ENodeTreeNode root) {
        this.root = root;
    }

    /**
     * Sets the report file to a dated name in the given folder.
     *
     * @param directory the reports folder
     */
    public void genFileName(File directory) {
        outputFile = new File(directory, "DetailDataPointReport_" + ENode.FILE_DATE_FORMAT.format(new Date()) + ".xls");
    }

    /**
     * Sets the report file to the given name in the given folder; ".xls" is appended if missing.
     *
     * @param directory the reports folder
     * @param fileName the file name
     */
    public void genFileNameForSocket(File directory, String fileName) {
        // The check is case-sensitive: "report" becomes "report.xls", "report.xls" stays as it is,
        // and "report.XLS" becomes "report.XLS.xls".
        outputFile = new File(directory, fileName.endsWith(".xls") ? fileName : fileName + ".xls");
    }

    /**
     * Fills {@link #points} with every point of every module in the tree, in preorder.
     *
     * @throws IndexOutOfBoundsException when a reference's mapped point is not among the collected
     *         points (the points stay filled)
     */
    public void getMap() {
        // Clearing first lets getMap run again without listing the same points twice.
        points.clear();
        points.addAll(ENodeHelper.getDataPointsOfDescendants(root, true));
        for (AENodeDataPoint point : points) {
            // This runs only after every point is collected, so the mapped point may come before
            // or after its reference in preorder. A reference with a null mapped point also
            // throws, because contains(null) is false.
            if (point.isReference() && !points.contains(point.asReference().getMappedPoint())) {
                throw new IndexOutOfBoundsException("Mapped point of " + point + " is missing");
            }
        }
    }

    /**
     * Writes {@link #points} to {@link #outputFile}; errors are logged.
     */
    public void reportExcl() {
        ResourceBundle bundle = ABundleLocator.getResourceBundle();
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(outputFile);
            WritableSheet sheet = workbook.createSheet(bundle.getString("reportSheetName"), 0);
            String[] headers = {"reportID", "reportName", "reportClass",
                "reportLocation", "reportMappedID", "reportMappedLocation"};
            for (int column = 0; column < headers.length; column++) {
                // The headers are bundle keys and fill row 0, so data rows start at row 1.
                sheet.addCell(new Label(column, 0, bundle.getString(headers[column])));
            }
            int row = 1;
            for (AENodeDataPoint point : points) {
                // Only real points have an ID, so references get an empty cell. The cast relies on
                // isRealPoint meaning the point is an ENodeDataPoint.
                String id = point.isRealPoint() ? ((ENodeDataPoint) point).getID() : "";
                sheet.addCell(new Label(0, row, id));
                sheet.addCell(new Label(1, row, point.getName()));
                sheet.addCell(new Label(2, row, point.getObjectClass()));
                sheet.addCell(new Label(3, row, location(point)));
                // Columns 4 and 5 stay blank for real points and for references that are not
                // mapped.
                if (point.isReference() && point.asReference().getMappedPoint() != null) {
                    ENodeDataPoint mapped = point.asReference().getMappedPoint();
                    sheet.addCell(new Label(4, row, mapped.getID()));
                    sheet.addCell(new Label(5, row, location(mapped)));
                }
                row++;
            }
            workbook.write();
            workbook.close();
        } catch (IOException | WriteException ex) {
            ENodeLogger.getLogger().log(Level.WARNING,
                    MessageFormat.format(bundle.getString("REPORTING ERROR - {0}"), ex.getMessage()), ex);
        }
    }

    /** The full tree location of a point's owner. */
    private static String location(AENodeDataPoint point) {
        // This needs the owner module to be initialised, since getTreeNode is null before
        // initialise.
        return point.getOwnerModule().getTreeNode().getTreeLocationStringFull();
    }
}
