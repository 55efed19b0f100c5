package rentaNix.datapoints;

/**
 * The parts of a data point ID of the form "deviceID,objectClass,objectNumber".
 */
public class ENodeDataPointIdentifier {

    private final int objectNumber;

    /**
     * Parses a data point ID.
     *
     * @param pointId an ID of the form "deviceID,objectClass,objectNumber"
     * @throws IllegalArgumentException when the ID does not have that form
     */
    public ENodeDataPointIdentifier(String pointId) {
        // Needs at least two commas. For example, "dev,3,7" gives first=3, last=5 and object
        // number 7.
        final int first = pointId.indexOf(',');
        final int last = pointId.lastIndexOf(',');
        // first == last means there is exactly one comma, as in "dev,7", which is rejected.
        if (first < 0 || first == last) {
            throw new IllegalArgumentException("Invalid data point ID: " + pointId);
        }
        try {
            // Only the text after the last comma is parsed, with surrounding spaces trimmed. "dev,
            // 3, 7 " gives 7.
            this.objectNumber = Integer.parseInt(pointId.substring(last + 1).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid data point ID: " + pointId, e);
        }
    }

    /**
     * @return the object number part
     */
    public int getObjectNumber() {
        return objectNumber;
    }
}
