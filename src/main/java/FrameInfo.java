public class FrameInfo
{
	private byte[] offsets;
	private byte level;
	private byte unlockIndex;
	
	public FrameInfo(byte[] data, int[] offset)
	{
		// The one-element array carries the read position back to the caller.
		int index = offset[0];
		
		// Two signed offset bytes come first, then the level and unlock index bytes.
		offsets = new byte[] { data[index++], data[index++], };
		
		level = data[index++];
		unlockIndex = data[index++];
		
		// apply offset change
		offset[0] = index;
	}
	
	public byte[] getOffsets()
	{
		return offsets;
	}
	
	public byte getLevel()
	{
		return level;
	}
	
	public byte getUnlockIndex()
	{
		return unlockIndex;
	}
}
