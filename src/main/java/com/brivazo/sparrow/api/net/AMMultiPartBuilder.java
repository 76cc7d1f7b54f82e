/*
 * Collects parts as header maps paired with bodies, and build() turns them into one request body
 * whose content type is the chosen type plus "; boundary=" and a random UUID. When written, each
 * part is framed by a "--boundary" line, its header lines, a blank line, the body bytes and a
 * CRLF. The body then ends with "--boundary--". Parts are written in the order addPart received
 * them.
 */
package com.brivazo.sparrow.api.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds a multipart body: each part is written with its headers between boundary lines, and the
 * body's content type carries the boundary.
 */
public final class AMMultiPartBuilder {
    public static final AMMediaType FORM = AMMediaType.parse("multipart/form-data");

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * A random UUID fixed for this builder, so every body built from it uses the same boundary.
     */
    private final String boundary = UUID.randomUUID().toString();
    private final List<Map<String, String>> partHeaders = new ArrayList<Map<String, String>>();
    private final List<AMRequestBody> partBodies = new ArrayList<AMRequestBody>();
    /**
     * Defaults to multipart/form-data; build() reads it only when called, so type() must come
     * first.
     */
    private AMMediaType type = FORM;

    public AMMultiPartBuilder type(AMMediaType type) {
        this.type = type;
        return this;
    }

    /**
     * The part's Content-Type header comes from the body's content type, when it has one.
     */
    public AMMultiPartBuilder addPart(Map<String, String> headers, AMRequestBody body) {
        // Both lists grow together, so index i in each refers to the same part; the header map may
        // be null.
        partHeaders.add(headers);
        partBodies.add(body);
        return this;
    }

    public AMRequestBody build() {
        // For example "multipart/form-data; boundary=" followed by the UUID.
        final AMMediaType contentType = AMMediaType.parse(type + "; boundary=" + boundary);
        // Copies, so parts added after build() do not change a body already built.
        final List<Map<String, String>> headers = new ArrayList<Map<String, String>>(partHeaders);
        final List<AMRequestBody> bodies = new ArrayList<AMRequestBody>(partBodies);
        return new AMRequestBody() {
            @Override
            public AMMediaType contentType() {
                return contentType;
            }

            @Override
            public void writeTo(OutputStream out) throws IOException {
                for (int i = 0; i < bodies.size(); i++) {
                    StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n");
                    // A null header map writes no header lines of its own for that part.
                    if (headers.get(i) != null) {
                        for (Map.Entry<String, String> header : headers.get(i).entrySet()) {
                            head.append(header.getKey()).append(": ").append(header.getValue())
                                    .append("\r\n");
                        }
                    }
                    AMRequestBody body = bodies.get(i);
                    // Appended after the map's headers, so a map that also holds Content-Type
                    // yields two such lines.
                    if (body.contentType() != null) {
                        head.append("Content-Type: ").append(body.contentType()).append("\r\n");
                    }
                    head.append("\r\n");
                    out.write(head.toString().getBytes(UTF_8));
                    body.writeTo(out);
                    // The CRLF ends the body, so the next boundary line starts on a line of its
                    // own.
                    out.write("\r\n".getBytes(UTF_8));
                }
                // The closing delimiter puts "--" after the boundary as well.
                out.write(("--" + boundary + "--\r\n").getBytes(UTF_8));
            }
        };
    }
}
