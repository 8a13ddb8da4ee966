/*
 * Holds a download outcome: an error flag, set by default, and a stream.
 */
package lcf.weather;

import java.io.InputStream;

class Result {
    public boolean mError;
    public InputStream mStream;

    public Result() {
        mError = true;
        mStream = null;
    }
}
