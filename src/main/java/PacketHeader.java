public class PacketHeader
{
    private byte[] data; // Holds a region of the input packet data (2 bytes).
    private boolean flag; // Boolean flag indicating whether the packet is marked as "flagged" (true if the byte is non-zero).
    private byte type; // The type of the packet, represented as a byte.

    // Constructor that initializes the packet header from an array of data bytes and an offset array.
    public PacketHeader(byte[] bytes, int[] offset)
    {
        // Initialize the data array with two bytes from the input data starting from the index offset[0].
        int pos = offset[0]; // Get the current index offset.
        data = new byte[]{bytes[pos++], bytes[pos++]}; // Initialize the data array with the first two bytes.

        // The & 255 has no effect once cast back to byte, so type keeps the raw signed value.
        type = (byte)(bytes[pos++] & 255); // Extract the packet type from the next byte.
        flag = bytes[pos++] != 0; // Check if the next byte is non-zero, and set the flag accordingly.
        offset[0] = pos; // Update the offset to the position after the flag byte.
    }

    // Accessor method to retrieve the data array.
    public byte[] getData()
    {
        return this.data;
    }

    // Accessor method to retrieve the packet type.
    public byte getType()
    {
        return this.type;
    }

    // Setter method to assign a new value to the packet type.
    public void setType(byte type)
    {
        this.type = type;
    }

    // Accessor method to check if the packet is flagged.
    public boolean isFlag()
    {
        return this.flag;
    }
}
