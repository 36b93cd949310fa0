/*
 * Runs a caller-supplied pull-parser callback over an input stream and turns every failure into a
 * null result. Before parsing, copyHead buffers the stream and copies its first bytes. If setup or
 * the callback throws, that head is logged along with the exception.
 */
package com.velvivio.app.xml;

import com.velvivio.app.replacements.Crashlytics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class XMLUtils {

    static Copy copyHead(final InputStream raw) {
        final BufferedInputStream is = new BufferedInputStream(raw);

        // Copies at most 1024 bytes; a single read may return fewer.
        final String beginning = copyBeginning(is, 1024);
        return new Copy(is, beginning);
    }

    private static String copyBeginning(
            BufferedInputStream is, final int beginningByteCount) {
        String beginning = "<could not copy beginning of stream>";
        try {
            byte[] dataBeginning = new byte[beginningByteCount];
            // mark and reset return the stream to its start, so the parser still sees the copied
            // bytes.
            is.mark(beginningByteCount);
            final int n = is.read(dataBeginning);
            is.reset();
            // read() returns -1 for an empty stream
            beginning = new String(Arrays.copyOf(dataBeginning, Math.max(n, 0)));
        } catch (IOException ignored) {
        }
        return beginning;
    }

    public static <T> T parse(final InputStream raw, final Parser<T> parseable) {
        T result = null;
        Copy copy = copyHead(raw);
        try {
            final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // The reader uses the platform default charset, as does the String built from the head
            // copy.
            parser.setInput(new InputStreamReader(copy.is));
            // A freshly set-up parser is in the START_DOCUMENT state, which is checked before the
            // callback calls next.
            parser.require(XmlPullParser.START_DOCUMENT, null, null);

            result = parseable.parse(parser);
        } catch (XmlPullParserException | IOException e) {
            Crashlytics.log(copy.beginning);
            Crashlytics.logException(e);
        } catch (RuntimeException e) {
            Crashlytics.log(copy.beginning);
            Crashlytics.logException(e);
        }
        return result;
    }

    public interface Parser<T> {
        T parse(XmlPullParser parser) throws XmlPullParserException, IOException;
    }

    static class Copy {
        final InputStream is;
        final String beginning;

        private Copy(final InputStream is, final String beginning) {
            this.is = is;
            this.beginning = beginning;
        }
    }
}
