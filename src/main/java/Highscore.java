// Highscore: one highscore row
public class Highscore {
    public String name;
    public int score;

    public void set(String name, int score) {
        this.name = name;
        this.score = score;
    }
}
