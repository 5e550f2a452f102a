// k: the texts of one set in one language, N=text lines read from /<set>_<language>.txt
public class k extends a {
    public k(String set, String language) {
        super("/" + set + "_" + language + ".txt");
    }

    public String a(int n) {
        return a("" + n);
    }
}
