import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

// Plays GameMIDlet in MicroEmulator, a test a job. The phone starts it once, so the tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest {
    static final k texts = new k("midlet", "en");
    static final String EMPTY_TABLE = "---|0|---|0|---|0|---|0|---|0|---|0|---|0|---|0|---|0|---|0|";
    static GameMIDlet midlet;
    static h canvas;
    static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && current() != null);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (h) current();
        server = HighscoreServer.start(URI.create(new a().a("submitUrl")).getPort());
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int n = 0; n < 300 && !condition.getAsBoolean(); n++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    // the command with this label on a screen, or null
    static Command command(Displayable screen, String label) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object command : (Vector<?>) getCommands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) return (Command) command;
        }
        return null;
    }

    static String record(String store) throws Exception {
        return new String(RecordStore.openRecordStore(store, false).getRecord(1));
    }

    // gives the canvas a command, and checks the screen that follows
    static void give(Command command, int screen) {
        midlet.commandAction(command, canvas);
        assertEquals(screen, canvas.shownScreen());
    }

    static void press(int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    // moves the paddle to the far side from the block, so that it misses
    static void moveAway() {
        int away = canvas.blockX < canvas.getWidth() / 2 ? Canvas.RIGHT : Canvas.LEFT;
        for (int n = 0; n < 20; n++) press(away);
    }

    // fills in the register form and gives it a command
    static void register(String email, Command command) throws InterruptedException {
        midlet.commandAction(canvas.k_2, canvas);
        waitUntil(() -> current() instanceof Form);
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(email);
        ((TextField) form.get(1)).setString("12345");
        midlet.commandAction(command, form);
    }

    static String reply() throws InterruptedException {
        waitUntil(() -> !midlet.getSubmitHighscoreThreadResult().equals(""));
        assertEquals(midlet.getSubmitHighscoreThreadResult(), canvas.text());
        return canvas.text();
    }

    static Map<String, String> lastReceived() {
        return HighscoreServer.received.get(HighscoreServer.received.size() - 1);
    }

    @Test
    public void test01Start() throws Exception {
        assertSame(canvas, current());
        assertEquals(h.ABOUT, canvas.screen);
        assertEquals(Integer.parseInt(canvas.a_4("shareware")) - 1, midlet.getSharewareCounter());
        assertEquals(EMPTY_TABLE, record("highScore"));
    }

    @Test
    public void test02NewGame() throws Exception {
        give(canvas.g_2, h.PLAY);
        int x = canvas.paddleX;
        press(Canvas.LEFT);
        assertTrue(canvas.paddleX < x);
        press(Canvas.RIGHT);
        assertEquals(x, canvas.paddleX);
        // under the block: caught
        while (canvas.paddleX + h.PADDLE <= canvas.blockX) press(Canvas.RIGHT);
        while (canvas.paddleX >= canvas.blockX + h.BLOCK) press(Canvas.LEFT);
        waitUntil(() -> canvas.score == 1);
        moveAway();
        waitUntil(() -> canvas.screen == h.HIGHSCORES);
        assertEquals(1, canvas.score);
    }

    @Test
    public void test03NameForm() throws Exception {
        midlet.commandAction(canvas.g_2, canvas);
        canvas.score = 7;
        moveAway();
        waitUntil(() -> (texts.a(28) + " 7").equals(current().getTitle()));
        Form form = (Form) current();
        midlet.commandAction(command(form, texts.a(7)), form);
        assertSame(form, current());
        assertEquals(texts.a(26), form.getTitle());
        ((TextField) form.get(0)).setString("Ann");
        midlet.commandAction(command(form, texts.a(7)), form);
        waitUntil(() -> current() == canvas);
        assertTrue(canvas.text().contains("\n1. Ann 7\n"));
        assertTrue(record("highScore").startsWith("Ann|7|---|0|"));
    }

    @Test
    public void test04PauseResume() throws Exception {
        give(canvas.g_2, h.PLAY);
        midlet.commandAction(canvas.i_3, canvas);
        Thread.sleep(100);
        int y = canvas.blockY;
        Thread.sleep(200);
        assertEquals(y, canvas.blockY);
        midlet.commandAction(command(canvas, texts.a(5)), canvas);
        waitUntil(() -> canvas.blockY != y);
    }

    @Test
    public void test05Screens() throws Exception {
        give(canvas.h_2, h.HELP);
        give(canvas.j_2, h.MENU);
        give(canvas.d_5, h.HIGHSCORES);
        give(canvas.c_6, h.MENU);
        give(canvas.a_14, h.OPTIONS);
        give(canvas.f_4, h.HIGHSCORES);
        assertEquals(0, midlet.getMinimumHighscore());
        assertFalse(canvas.text().contains("Ann"));
        assertEquals(EMPTY_TABLE, record("highScore"));
    }

    @Test
    public void test06Register() throws Exception {
        register("ann@example.org", midlet.myRegisterSaveCommand);
        waitUntil(() -> current() == canvas);
        assertFalse(canvas.b_3());
        assertNotNull(command(canvas, texts.a(15)));
        assertEquals("ann@example.org", midlet.getEmail());
        register("", midlet.myRegisterSaveCommand);
        assertEquals(texts.a(27), current().getTitle());
    }

    @Test
    public void test07About() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<String>();
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        midlet.commandAction(canvas.m_2, canvas);
        midlet.commandAction(canvas.n_2, canvas);
        waitUntil(() -> requests.stream().anyMatch(text -> text.endsWith(canvas.a_4("siteUrl"))));
        waitUntil(() -> requests.stream().anyMatch(text -> text.endsWith(canvas.a_4("shareUrl"))));
    }

    @Test
    public void test08TrialOver() throws Exception {
        byte[] one = "1".getBytes();
        RecordStore.openRecordStore("regCount", false).setRecord(1, one, 0, one.length);
        canvas.b(midlet.checkRegistrationExpired());
        give(canvas.g_2, h.TRIAL_OVER);
        Thread.sleep(200);
        assertEquals(0, canvas.blockY);
        give(canvas.c_6, h.MENU);
    }

    @Test
    public void test09Submit() throws Exception {
        midlet.insertHighscore("Bea & Co", 12);
        give(canvas.d_5, h.HIGHSCORES);
        give(canvas.b_6, h.SUBMIT);
        assertTrue(reply().startsWith("Bea & Co: 12\n"));
        assertEquals("Bea & Co", lastReceived().get("name"));
        assertEquals("12", lastReceived().get("score"));
        assertEquals("0", lastReceived().get("mode"));
        give(canvas.e_5, h.HIGHSCORES);
        assertFalse(midlet.isSubmitHighscoreThreadOn());
    }

    @Test
    public void test10RegisterAndSubmit() throws Exception {
        register("cy@example.org", midlet.myRegisterSubmitCommand);
        assertTrue(reply().endsWith("cy@example.org noted"));
        assertEquals("1", lastReceived().get("mode"));
        assertEquals("cy@example.org", lastReceived().get("email"));
        midlet.commandAction(canvas.e_5, canvas);
    }

    @Test
    public void test11SubmitWithNoServer() throws Exception {
        server.stop(0);
        midlet.commandAction(canvas.b_6, canvas);
        assertTrue(reply().contains("Exception"));
        give(canvas.e_5, h.HIGHSCORES);
    }

    @Test
    public void test12Exit() throws Exception {
        midlet.commandAction(command(canvas, texts.a(1)), canvas);
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
