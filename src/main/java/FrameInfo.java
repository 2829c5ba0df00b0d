public class FrameInfo
{
	private byte[] offsets;
	private byte sizeX;
	private byte sizeY;
	
	public FrameInfo(byte[] data, int[] offset)
	{
		// The one-element array carries the read position back to the caller.
		int index = offset[0];
		
		// Two signed offset bytes come first, then the two size bytes.
		offsets = new byte[] { data[index++], data[index++], };
		
		sizeX = (byte) (data[index++] & 0xFF);
		sizeY = (byte) (data[index++] & 0xFF);
		
		// apply offset change
		offset[0] = index;
	}
	
	public byte[] getOffsets()
	{
		return offsets;
	}
	
	public byte getSizeX()
	{
		return sizeX;
	}
	
	public byte getSizeY()
	{
		return sizeY;
	}
}
