package blackboard.persist;

/** Stand-in for the Learn API: an object's primary key, written externally as "_12_1". */
public class Id implements Comparable<Id> {
    private final DataType dataType;
    private final String key;

    public Id(DataType dataType) {
        this(dataType, null);
    }

    private Id(DataType dataType, String key) {
        this.dataType = dataType;
        this.key = key;
    }

    /** Parses the external form; anything else is refused. */
    public static Id generateId(DataType dataType, String key) throws PersistenceException {
        if (key == null || !key.trim().matches("_\\d+_\\d+")) {
            throw new PersistenceException("Invalid id: " + key);
        }
        return new Id(dataType, key.trim());
    }

    /** Like generateId, for keys the caller knows to be well formed; a bad key gives an unset id. */
    public static Id toId(DataType dataType, String key) {
        try {
            return generateId(dataType, key);
        } catch (PersistenceException e) {
            return new Id(dataType, null);
        }
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isSet() {
        return key != null;
    }

    public String toExternalString() {
        return key;
    }

    @Override
    public int compareTo(Id id) {
        return String.valueOf(toExternalString()).compareTo(String.valueOf(id.toExternalString()));
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Id && isSet() && key.equals(((Id) object).toExternalString());
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return dataType + "(" + key + ")";
    }
}
