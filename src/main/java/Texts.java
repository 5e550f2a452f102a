// Texts: the texts of one set in one language, N=text lines read from /<set>_<language>.txt
public class Texts extends Settings {
    public Texts(String set, String language) {
        super("/" + set + "_" + language + ".txt");
    }

    public String a(int n) {
        return a("" + n);
    }
}
