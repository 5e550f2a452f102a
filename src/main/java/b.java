// b: one highscore row
public class b {
    public String a;  // the name
    public int a_2;   // the score

    public void a(String name, int score) {
        a = name;
        a_2 = score;
    }
}
