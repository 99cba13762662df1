package com.dorderio.server;

// Stands in for the app's backend server and its file storage: POST upload signs an upload policy (the policy
// back in base64 and its HMAC signature), POST {bucket} (a storage bucket, served as a folder) takes a signed
// multipart upload and keeps the file under its key, GET {bucket}/{key} serves it, POST upload/successasync gives an
// uploaded photo's id and link; POST imagetopdf turns an
// uploaded image (its address in image_file) into a one-page PDF of the image's size, kept in the bucket too,
// with the conversion's data ({source, target} JSON, next to it) announced to the signed-in user as a "doc"
// in-app notification of status SUCCESS whose url is that data's address.
// Word, PowerPoint and Illustrator files (wordtopdf, pptxtopdf, aitopdf) it can't convert: those answer 415.

import com.google.gson.JsonObject;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class ConvertApi {
    private static final String BUCKET = "(?:[a-z]+\\.storage|uploads)\\.example";
    /** The storage's secret, with which policies are signed. */
    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    /** The stored files by "bucket/key": content type and bytes. */
    private final Map<String, Object[]> files = new HashMap<>();
    private int conversions;
    private final Store store;

    ConvertApi(Store store) { this.store = store; }

    void register(Http.Router router) {
        router.add("POST", "upload", r -> {
            String policy = Base64.getEncoder().encodeToString(r.body.getBytes(StandardCharsets.UTF_8));
            Map<String, String> signed = new HashMap<>();
            signed.put("policy", policy);
            signed.put("signature", sign(policy));
            return Response.ok(signed);
        });
        router.add("POST", "(" + BUCKET + ")", this::store);
        Http.Handler file = r -> {
            Object[] f = files.get(r.param(0));
            if (f == null) throw new HttpError(404, "no_such_file", "No such file");
            return Response.file((byte[]) f[1], (String) f[0]);
        };
        router.add("GET", "(" + BUCKET + "/.+)", file);
        // a stored file is there (or not) for a HEAD request too, as a storage answers it (ServerMain sends no body)
        router.add("HEAD", "(" + BUCKET + "/.+)", file);
        // an upload for a design (the editor's photos) is reported: the photo's id and a link to the stored file
        router.add("POST", "upload/successasync", r -> {
            Map<String, String> form = Http.parseQuery(r.body);
            String stored = form.get("bucket") + "/" + form.get("key");
            if (!files.containsKey(stored)) throw new HttpError(404, "no_such_file", "Nothing is stored under that key");
            Map<String, Object> answer = new HashMap<>();
            answer.put("success", true);
            answer.put("photoId", "photo-" + Integer.toHexString(stored.hashCode()));
            answer.put("tempLink", "http://" + r.headers.getOrDefault("host", "localhost") + "/" + stored);
            return Response.ok(answer);
        });
        router.add("POST", "imagetopdf", this::imageToPdf);
        for (String endpoint : new String[]{"wordtopdf", "pptxtopdf", "aitopdf"})
            router.add("POST", endpoint, r -> { throw new HttpError(415, "unsupported_file_format", "This server converts images only"); });
    }

    /** The bytes of the stored file at [url] (its address, or "bucket/key"), null when none. */
    byte[] file(String url) {
        Object[] f = url == null ? null : files.get(url.replaceFirst("^https?://[^/]+/", ""));
        return f == null ? null : (byte[]) f[1];
    }

    /** Keeps [data] of [type] under "bucket/key" [key]. */
    void keep(String key, String type, byte[] data) {
        files.put(key, new Object[]{type, data});
    }

    private String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A storage upload: the form's policy must carry this storage's signature. */
    private Response store(Request r) {
        Map<String, Object> form = multipart(r);
        if (!(form.get("policy") instanceof String) || !sign((String) form.get("policy")).equals(form.get("signature")))
            throw new HttpError(403, "bad_signature", "The upload policy is not signed");
        if (!(form.get("key") instanceof String) || !(form.get("file") instanceof byte[]))
            throw new HttpError(400, "no_file", "No key or file");
        String type = form.get("Content-Type") instanceof String ? (String) form.get("Content-Type") : "application/octet-stream";
        files.put(r.param(0) + "/" + form.get("key"), new Object[]{type, form.get("file")});
        return new Response(200, "", "text/plain");
    }

    private Response imageToPdf(Request r) {
        Map<String, String> form = Http.parseQuery(r.body);
        String url = form.get("image_file");
        Object[] f = url == null ? null : files.get(url.replaceFirst("^https?://[^/]+/", ""));
        if (f == null) throw new HttpError(404, "no_such_file", "No uploaded file at image_file");
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream((byte[]) f[1]));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) throw new HttpError(415, "unsupported_file_format", "Not an image");
        String key = url.replaceFirst("^https?://[^/]+/", "").replaceFirst("\\.[^./]*$", "") + ".pdf";
        files.put(key, new Object[]{"application/pdf", pdf(image)});
        conversions++;
        // The user the form names by its session (token and hash).
        Store.User user = store.userForSession(form.get("token"), form.get("hash"));
        if (user != null) {
            String host = url.replaceFirst("^(https?://[^/]+/).*", "$1");
            String dataKey = key.replaceFirst("/.*", "") + "/conversions/imagetopdf-" + conversions + ".json";
            JsonObject data = new JsonObject();
            data.addProperty("source", url);
            data.addProperty("target", host + key);
            files.put(dataKey, new Object[]{"application/json", data.toString().getBytes(StandardCharsets.UTF_8)});
            JsonObject n = new JsonObject();
            n.addProperty("notification_id", "conversion-" + conversions);
            n.addProperty("type", "doc");
            n.addProperty("status", "SUCCESS");
            n.addProperty("url", host + dataKey);
            n.addProperty("is_new", true);
            user.notifications.add(n);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("queue_size", 0);
        answer.put("conversions", conversions);
        return Response.ok(answer);
    }

    /** One page of the image's size showing the image (JPEG-coded). */
    static byte[] pdf(BufferedImage source) {
        int w = source.getWidth(), h = source.getHeight();
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(source, 0, 0, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(rgb, "jpeg", jpeg);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
        byte[][] objects = {
                ascii("<< /Type /Catalog /Pages 2 0 R >>"),
                ascii("<< /Type /Pages /Kids [3 0 R] /Count 1 >>"),
                ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>"),
                concat(ascii("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>\nstream\n"),
                        jpeg.toByteArray(), ascii("\nendstream")),
                ascii("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream")
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ascii("%PDF-1.4\n"));
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.size();
            out.writeBytes(ascii((i + 1) + " 0 obj\n"));
            out.writeBytes(objects[i]);
            out.writeBytes(ascii("\nendobj\n"));
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) tail.append(String.format("%010d 00000 n \n", offset));
        tail.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(ascii(tail.toString()));
        return out.toByteArray();
    }

    /** The fields of a multipart form: text, or the bytes of a part that carries a file name. */
    static Map<String, Object> multipart(Request r) {
        Map<String, Object> form = new HashMap<>();
        int b = r.contentType.indexOf("boundary=");
        if (b < 0) return form;
        byte[] boundary = ascii("--" + r.contentType.substring(b + 9).replace("\"", "").split(";")[0].trim());
        byte[] body = r.raw;
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2; // past the boundary's line break
            int next = indexOf(body, boundary, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, ascii("\r\n\r\n"), start);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // before the line break ahead of the boundary
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find())
                form.put(name.group(1), headers.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
            at = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
