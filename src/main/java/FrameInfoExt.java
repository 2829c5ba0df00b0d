public class FrameInfoExt
{
	private byte[] minBounds;
	private byte[] maxBounds;
	private byte level;
	
	public FrameInfoExt(byte[] data, int[] offset)
	{
		// Five bytes are read: signed min bounds, max bounds, then one level byte.
		int index = offset[0];
		
		minBounds = new byte[] { data[index++], data[index++], };
		maxBounds = new byte[] { data[index++], data[index++], };
		
		level = data[index++];
		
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
	
	public byte getLevel()
	{
		return level;
	}
}
