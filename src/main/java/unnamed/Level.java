/*
 * Holds a table of text lines read from a stream: a count, count + 1 offsets, then one UTF-8
 * block. getLine returns the characters between two neighbouring offsets.
 */
package unnamed;

import java.io.DataInputStream;

public class Level {

    public int count;

    private String text;

    private short[] offsets;

    public Level(DataInputStream stream)
    {
        try
        {
            count = stream.readUnsignedShort();
            offsets = new short[count + 1];
            for(int i = 0; i <= count; i++)
                offsets[i] = stream.readShort();

            int length = stream.readInt();
            byte[] textBuf = new byte[length];
            stream.readFully(textBuf, 0, length);
            text = new String(textBuf, 0, length, "UTF-8");
            textBuf = null;
        }
        catch(Exception ex) { }
        System.gc();
    }

    /**
     * Returns a single space for an index out of range or a line whose offsets are equal.
     */
    public String getLine(int i)
    {
        if(i < 0 || i >= count)
            return " ";
        if(offsets[i] == offsets[i + 1])
            return " ";
        else
            return text.substring(offsets[i], offsets[i + 1]);
    }
}
