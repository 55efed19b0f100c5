package rentaNix.main;

import enode.common.datapoint.AENodeDataPoint;
import enode.common.datapoint.ENodeDataPoint;
import enode.common.generic.ENode;
import enode.common.generic.ENodeHelper;
import enode.common.treenode.ENodeTreeNode;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Writes an Excel report of the data points of the modules under a tree node into the reports
 * folder: location, name, class and ID of each point and, with mapping, the point each reference
 * is mapped to and the references mapped to each real point.
 */
public class ENodeDataPointReporter {

    private final boolean displayMapping;
    private final File outputFile;

    /**
     * Creates a reporter.
     *
     * @param settings gives the reports folder
     * @param displayMapping true to add the mapping columns
     */
    public ENodeDataPointReporter(RentaNixSettings settings, boolean displayMapping) {
        this.displayMapping = displayMapping;
        // The date is taken once, here, so every report() call on one reporter writes the same
        // file name, for example DataPointReport_<date>.xls.
        String prefix = displayMapping ? "DataPointReportWithMapping_" : "DataPointReport_";
        this.outputFile = new File(settings.getDataPointReportsDirectory(),
                prefix + ENode.FILE_DATE_FORMAT.format(new Date()) + ".xls");
    }

    /**
     * Writes the report of the data points of the modules under the node, the node included.
     *
     * @param treeNode the node to report on
     * @throws IOException when the file cannot be written
     * @throws WriteException when the sheet cannot be built
     */
    public void report(ENodeTreeNode treeNode) throws IOException, WriteException {
        ResourceBundle bundle = ENodeMain.getResourceBundle();
        // The mapping is gathered from the whole tree root, not just treeNode. A reported real
        // point therefore lists references from anywhere in the tree. The map stays null without
        // mapping and is only read when displayMapping is true.
        Map<ENodeDataPoint, List<String>> referenceLocations = displayMapping
                ? getReferenceLocations((ENodeTreeNode) treeNode.getRoot()) : null;

        WritableWorkbook workbook = Workbook.createWorkbook(outputFile);
        try {
            WritableSheet sheet = workbook.createSheet(bundle.getString("reportSheetName"), 0);
            sheet.addCell(new Label(0, 0, bundle.getString("reportLocation")));
            sheet.addCell(new Label(1, 0, bundle.getString("reportName")));
            sheet.addCell(new Label(2, 0, bundle.getString("reportClass")));
            sheet.addCell(new Label(3, 0, bundle.getString("reportID")));
            if (displayMapping) {
                sheet.addCell(new Label(4, 0, bundle.getString("reportMappedID")));
                sheet.addCell(new Label(5, 0, bundle.getString("reportReferencedBy")));
            }

            int row = 1;
            // Row 0 holds the headers. The flag includes treeNode itself.
            for (AENodeDataPoint point : ENodeHelper.getDataPointsOfDescendants(treeNode, true)) {
                sheet.addCell(new Label(0, row, point.getOwnerModule().getTreeNode().getTreeLocationStringFull()));
                sheet.addCell(new Label(1, row, point.getName()));
                sheet.addCell(new Label(2, row, point.getObjectClass()));
                // A real point fills the ID and referenced-by columns (3 and 5), and a reference
                // fills only the mapped-ID column (4), so no row has both 4 and 5.
                if (point.isRealPoint()) {
                    sheet.addCell(new Label(3, row, nullToEmpty(((ENodeDataPoint) point).getID())));
                    if (displayMapping) {
                        List<String> locations = referenceLocations.get(point);
                        // Several references are joined with ", ", for example "A, B". A point
                        // with none gets an empty cell.
                        sheet.addCell(new Label(5, row, locations == null ? "" : String.join(", ", locations)));
                    }
                } else if (displayMapping) {
                    ENodeDataPoint mappedPoint = point.asReference().getMappedPoint();
                    sheet.addCell(new Label(4, row, mappedPoint == null ? "" : nullToEmpty(mappedPoint.getID())));
                }
                row++;
            }
            workbook.write();
        } finally {
            // Closing in finally releases the file even when a cell fails. Content is only written
            // when write() was reached.
            workbook.close();
        }
    }

    /**
     * @return the report file
     */
    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Collects, for each real point, the locations of the references in the tree mapped to it.
     */
    private static Map<ENodeDataPoint, List<String>> getReferenceLocations(ENodeTreeNode root) {
        // Keys are compared by object identity, not equals, so each real point object gets its own
        // list. The lookup in report() uses the same point objects.
        Map<ENodeDataPoint, List<String>> referenceLocations = new IdentityHashMap<>();
        for (AENodeDataPoint point : ENodeHelper.getDataPointsOfDescendants(root, true)) {
            if (point.isReference() && point.asReference().getMappedPoint() != null) {
                referenceLocations.computeIfAbsent(point.asReference().getMappedPoint(), p -> new ArrayList<>())
                        .add(point.getOwnerModule().getTreeNode().getTreeLocationStringFull());
            }
        }
        return referenceLocations;
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
