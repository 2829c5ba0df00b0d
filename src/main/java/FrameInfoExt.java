public class FrameInfoExt
{
	private byte[] minBounds;
	private byte[] maxBounds;
	private byte mode;
	
	public FrameInfoExt(byte[] data, int[] offset)
	{
		// Five bytes are read: signed min bounds, max bounds, then one mode byte.
		int index = offset[0];
		
		minBounds = new byte[] { data[index++], data[index++], };
		maxBounds = new byte[] { data[index++], data[index++], };
		
		mode = (byte) (data[index++] & 0xFF);
		
		// apply offset change
		offset[0] = index;
	}
	
	public byte[] getMinBounds()
	{
		return minBounds;
	}
	
	public byte[] getMaxBounds()
	{
		return maxBounds;
	}
	
	public byte getMode()
	{
		return mode;
	}
}
