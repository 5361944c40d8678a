/*
 * Reads a UTF-8 text file into one string with its lines joined by '#', and writes a string to a
 * UTF-8 file, replacing any existing content and creating missing parent directories first. Each
 * String overload wraps its path in a File and delegates to the File version. Failures never
 * propagate: the reader returns null only for a missing file, and the writer reports the outcome
 * as a boolean.
 */
package co.dalrizo.util.c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class a
{
    /**
     * Builds the result in ret and returns whatever was appended before the loop ended or failed,
     * so the caller cannot tell a complete read from a partial one.
     */
    public static String a(final File path)
    {
        final StringBuffer ret = new StringBuffer();
        // A missing file gives null, while an existing empty file gives "".
        if (!path.exists())
        {
            return null;
        }
        
        FileInputStream istream = null;
        BufferedReader br = null;
        // Any exception inside the try is ignored, so a failure partway through returns the lines
        // read up to that point.
        try
        {
            istream = new FileInputStream(path);
            br = new BufferedReader(new InputStreamReader(istream, "UTF-8"));

            // 行を「#」区切りで連結する
            int count = 0;
            String line;
            // Line terminators are dropped and '#' goes only between lines: "x\ny\n" gives "x#y",
            // and "x\n\ny" gives "x##y".
            while ((line = br.readLine()) != null)
            {
                if (count > 0)
                {
                    ret.append("#");
                }
                ret.append(line);
                count++;
            }
        }
        catch (final Exception e)
        {
        }
        finally
        {
            // Closing the reader also closes istream; istream is still closed on its own so it is
            // released when the reader was never built.
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (final IOException e)
                {
                }
            }
            if (istream != null)
            {
                try
                {
                    istream.close();
                }
                catch (final Exception e)
                {
                }
            }
        }
        return ret.toString();
    }

    public static String a(final String pathname)
    {
        return a(new File(pathname));
    }

    /**
     * Returns true only after the whole content has been written and flushed; a failed mkdirs or
     * any exception returns false.
     */
    public static boolean a(final File path, final String content)
    {
        boolean ret = false;
        BufferedWriter  bufferedWriter = null;
        OutputStreamWriter oStreamWriter = null;
        FileOutputStream out = null;
        try
        {
            final File parent = path.getParentFile();
            // A bare file name has no parent, so no directory is created for it.
            if (parent != null && !parent.exists())
            {
                if (!parent.mkdirs())
                {
                    return false;
                }
            }
            // Passing false truncates an existing file instead of appending to it.
            out = new FileOutputStream(path, false);
            oStreamWriter = new OutputStreamWriter(out, "UTF-8");
            bufferedWriter = new BufferedWriter(oStreamWriter);
            bufferedWriter.write(content);
            bufferedWriter.flush();
            ret = true;
        }
        catch (final FileNotFoundException fe)
        {
        }
        catch (final Exception e)
        {
        }
        finally
        {
            // Closing the buffered writer closes the whole chain; out is closed again in case the
            // writers were never built around it.
            if (bufferedWriter != null)
            {
                try
                {
                    bufferedWriter.close();
                }
                catch(Exception e)
                {
                }
            }
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return ret;
    }

    public static boolean a(String filename, String content)
    {
        return a(new File(filename), content);
    }
}
