import java.security.MessageDigest;

// i: the MD5 digest of some bytes
public class i {
    private byte[] data;

    public i(byte[] data) {
        this.data = data;
    }

    // the 16-byte digest
    public byte[] a() {
        byte[] digest = new byte[16];
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data, 0, data.length);
            md5.digest(digest, 0, digest.length);
        } catch (Exception e) {
            // no MD5 on this phone: no digest, so no code can match
            throw new RuntimeException(e.toString());
        }
        return digest;
    }

    // the bytes in lower-case hex
    public static String a(byte[] digest) {
        String hex = "";
        for (int n = 0; n < digest.length; n++) {
            hex = hex + "0123456789abcdef".charAt((digest[n] >> 4) & 15) + "0123456789abcdef".charAt(digest[n] & 15);
        }
        return hex;
    }
}
