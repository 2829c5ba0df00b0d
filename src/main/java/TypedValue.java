/**
 * Holds one of five value types with a kind tag from 0 to 4, fixed by the constructor that made
 * it. Getters cast without checking the tag, so read getKind first; the wrong getter throws
 * ClassCastException.
 */
public class TypedValue {
    private final int kind;
    private final Object value;

    private TypedValue(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public TypedValue(SpawnData spawnData) {
        this(0, spawnData);
    }

    public TypedValue(Header header) {
        this(1, header);
    }

    public TypedValue(FrameInfo frameInfo) {
        this(2, frameInfo);
    }

    public TypedValue(PrefixHeader prefixHeader) {
        this(3, prefixHeader);
    }

    public TypedValue(FrameInfoExt frameInfoExt) {
        this(4, frameInfoExt);
    }

    public int getKind() {
        return kind;
    }

    /**
     * A null value passes every cast and comes back as null.
     */
    public SpawnData getSpawnData() {
        return (SpawnData) value;
    }

    public Header getHeader() {
        return (Header) value;
    }

    public FrameInfo getFrameInfo() {
        return (FrameInfo) value;
    }

    public PrefixHeader getPrefixHeader() {
        return (PrefixHeader) value;
    }

    public FrameInfoExt getFrameInfoExt() {
        return (FrameInfoExt) value;
    }
}
