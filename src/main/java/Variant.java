/**
 * Holds one value tagged by kind, set by the public constructor used: 0 ByteSlice, 1 ShortHeader,
 * 2 Item, 3 AnimationData, 4 PacketHeader. Each getter casts without checking the kind, so calling
 * one that does not match the stored value's type throws ClassCastException; check getKind first.
 */
public class Variant {
    private final int kind;
    private final Object value;

    private Variant(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public Variant(ByteSlice slice) {
        this(0, slice);
    }

    public Variant(ShortHeader header) {
        this(1, header);
    }

    public Variant(Item item) {
        this(2, item);
    }

    public Variant(AnimationData data) {
        this(3, data);
    }

    public Variant(PacketHeader header) {
        this(4, header);
    }

    public int getKind() {
        return kind;
    }

    public ByteSlice getByteSlice() {
        return (ByteSlice) value;
    }

    public ShortHeader getShortHeader() {
        return (ShortHeader) value;
    }

    public Item getItem() {
        return (Item) value;
    }

    public AnimationData getAnimationData() {
        return (AnimationData) value;
    }

    public PacketHeader getPacketHeader() {
        return (PacketHeader) value;
    }
}
