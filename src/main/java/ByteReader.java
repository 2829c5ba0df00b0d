/*
 * Reads big-endian primitives from a slice of a byte array through a DataInputStream. Instances
 * come only from wrap, since the constructor is private. Each read passes end-of-data on as
 * EOFException, while any other IOException yields false or 0 instead of failing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class ByteReader implements Reader {
    private boolean fromBytes;
    private int length;
    private int offset;
    private DataInputStream input;
    private byte[] data;
    private ByteArrayOutputStream output;

    private ByteReader() {
    }

    /**
     * Stores the array, offset and length along with a stream that stops after length bytes or at
     * the end of the array.
     */
    public static ByteReader wrap(byte[] bytes, int offset, int length) {
        ByteReader reader = new ByteReader();
        ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes, offset, length);

        reader.input = new DataInputStream(byteIn);
        reader.data = bytes;
        reader.length = length;
        reader.offset = offset;
        reader.fromBytes = true;
        return reader;
    }

    @Override
    public int size() {
        // For a wrapped reader this is the slice length passed to wrap, not the number of bytes
        // left to read.
        return fromBytes ? length : output.size();
    }

    @Override
    public boolean readBoolean() throws EOFException {
        try {
            return input.readBoolean();
        } catch (EOFException eof) {
            throw eof;

        } catch (IOException ignored) {
            return false;
        }
    }

    @Override
    public byte readByte() throws EOFException {
        try {
            return input.readByte();
        } catch (EOFException eof) {
            throw eof;

        } catch (IOException ignored) {
            return 0;
        }
    }

    @Override
    public int readUnsignedByte() throws EOFException {
        try {
            return input.readUnsignedByte();
        } catch (EOFException eof) {
            throw eof;

        } catch (IOException ignored) {
            return 0;
        }
    }

    @Override
    public short readShort() throws EOFException {
        try {
            return input.readShort();
        } catch (EOFException eof) {
            throw eof;

        } catch (IOException ignored) {
            return 0;
        }
    }

    @Override
    public int readInt() throws EOFException {

        try {
            return input.readInt();
        } catch (EOFException eof) {
            throw eof;

        } catch (IOException ignored) {
            return 0;
        }
    }
}
