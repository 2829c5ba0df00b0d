/**
 * Copies two bytes from res at filePointer[0] and advances that shared cursor by two.
 */
public class ByteSlice
{
	private byte[] data;

	public ByteSlice(byte[] res, int[] filePointer)
	{
		int pointer = filePointer[0];
		data = new byte[2];
		data[0] = res[pointer++];
		data[1] = res[pointer++];
		filePointer[0] = pointer;
	}

	public byte[] getData()
	{
		return data;
	}
}
