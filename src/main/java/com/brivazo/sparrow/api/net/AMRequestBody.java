package com.brivazo.sparrow.api.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * The body of a request: its content type and the bytes it writes.
 */
public abstract class AMRequestBody {

    public abstract AMMediaType contentType();

    public abstract void writeTo(OutputStream out) throws IOException;

    /**
     * The text is sent as UTF-8.
     */
    public static AMRequestBody create(AMMediaType contentType, String content) {
        return create(contentType, content.getBytes(Charset.forName("UTF-8")));
    }

    public static AMRequestBody create(final AMMediaType contentType, final byte[] content) {
        return new AMRequestBody() {
            @Override
            public AMMediaType contentType() {
                return contentType;
            }

            @Override
            public void writeTo(OutputStream out) throws IOException {
                out.write(content);
            }
        };
    }
}
