/*
 * Exercises a welcome plugin's join handling against a mocked Server, with a real ServerScheduler
 * driven by manual heartbeats and a real PluginManager that dispatches events. Each test
 * initializes and enables the plugin in a fresh temporary data folder. It then fires a
 * PlayerJoinEvent for a mock player, advances ticks, and checks the join message, title and modal
 * form.
 */
package net.gartetra.advancedwelcome;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.event.HandlerList;
import cn.nukkit.event.player.PlayerJoinEvent;
import cn.nukkit.form.window.*;
import cn.nukkit.plugin.*;
import cn.nukkit.scheduler.ServerScheduler;
import cn.nukkit.utils.Config;
import java.io.File;
import java.nio.file.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

public class MainTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Server server = mock(Server.class);
	/**
	 * JUnit builds a new instance per test, so each test opens its own static mock and must close
	 * it in close().
	 */
	private final MockedStatic<Server> instance = mockStatic(Server.class);
	private final PluginLogger logger = mock(PluginLogger.class);
	private final Main plugin = spy(new Main());
	private ServerScheduler scheduler;

	@Before
	public void enable() throws Exception {
		instance.when(Server::getInstance).thenReturn(server);
		scheduler = new ServerScheduler();
		when(server.getScheduler()).thenReturn(scheduler);
		when(server.getPluginManager()).thenReturn(new PluginManager(server, null));
		// Echoes the default argument back, so every server config lookup yields its default.
		when(server.getConfig(anyString(), any())).thenAnswer(call -> call.getArgument(1));
		when(server.getConfig()).thenReturn(new Config());
		// Starts the scheduler at tick 0, so the tick numbers passed later equal delays counted
		// from the join.
		scheduler.mainThreadHeartbeat(0);
		// Stubbed before init so the enable message reaches the mock logger that
		// enableLogsAndWritesDefaultConfig verifies.
		doReturn(logger).when(plugin).getLogger();
		plugin.init(mock(PluginLoader.class), server, new PluginDescription(new String(resource("plugin.yml"))), folder.newFolder("AdvancedWelcome"), folder.getRoot());
		plugin.setEnabled(true);
	}

	@After
	public void close() {
		// Listeners registered on enable live in static handler lists; without this, later tests
		// would also reach earlier plugin instances.
		HandlerList.unregisterAll();
		instance.close();
	}

	private static byte[] resource(String name) throws Exception {
		return Files.readAllBytes(Paths.get(Main.class.getResource("/" + name).toURI()));
	}

	private PlayerJoinEvent join(String name) {
		Player player = mock(Player.class);
		when(player.getName()).thenReturn(name);
		PlayerJoinEvent event = new PlayerJoinEvent(player, "joined");
		// callEvent dispatches synchronously, so the returned event already carries any message
		// the listener set.
		server.getPluginManager().callEvent(event);
		return event;
	}

	private static FormWindowModal form(Player player) {
		ArgumentCaptor<FormWindow> shown = ArgumentCaptor.forClass(FormWindow.class);
		// Plain verify expects exactly one call, so a second form shown to the same player fails
		// the test.
		verify(player).showFormWindow(shown.capture());
		return (FormWindowModal) shown.getValue();
	}

	@Test
	public void enableLogsAndWritesDefaultConfig() throws Exception {
		verify(logger).info(contains("has been enabled!"));
		assertArrayEquals(resource("config.yml"), Files.readAllBytes(new File(plugin.getDataFolder(), "config.yml").toPath()));
	}

	@Test
	public void joinMessageIsReplaced() {
		assertEquals("Alex joined the server", join("Alex").getJoinMessage().getText());
	}

	@Test
	public void titleShowsAfterItsDelay() {
		Player player = join("Alex").getPlayer();
		// Tick 59 is one short of the 60-tick title delay.
		scheduler.mainThreadHeartbeat(59);
		verify(player, never()).sendTitle(anyString(), anyString(), anyInt(), anyInt(), anyInt());
		scheduler.mainThreadHeartbeat(60);
		verify(player).sendTitle("Welcome Alex", "Have fun, Alex", 20, 60, 20);
	}

	@Test
	public void formShowsAfterItsDelay() {
		Player player = join("Alex").getPlayer();
		// Tick 99 is one short of the 100-tick form delay.
		scheduler.mainThreadHeartbeat(99);
		verify(player, never()).showFormWindow(any());
		scheduler.mainThreadHeartbeat(100);
		FormWindowModal form = form(player);
		assertEquals("Welcome Alex", form.getTitle());
		assertEquals("Hello Alex!\nPlease read the rules.", form.getContent());
		assertEquals("OK", form.getButton1());
		assertEquals("Close", form.getButton2());
	}

	@Test
	public void switchesOffSendNothing() {
		// Flags are changed after enabling, so the test expects them to be read when the join
		// fires.
		plugin.getConfig().set("Title-Enable", false);
		plugin.getConfig().set("UI-Enable", false);
		plugin.getConfig().set("Join-Message-Enable", false);
		PlayerJoinEvent event = join("Alex");
		scheduler.mainThreadHeartbeat(1000);
		assertEquals("joined", event.getJoinMessage().getText());
		verify(event.getPlayer(), never()).sendTitle(anyString(), anyString(), anyInt(), anyInt(), anyInt());
		verify(event.getPlayer(), never()).showFormWindow(any());
	}

	@Test
	public void earlierPlayerKeepsOwnName() {
		Player alex = join("Alex").getPlayer();
		Player sam = join("Sam").getPlayer();
		// Tick 100 passes both delays; the checks confirm each delayed task keeps its own player's
		// name rather than the last joiner's.
		scheduler.mainThreadHeartbeat(100);
		verify(alex).sendTitle("Welcome Alex", "Have fun, Alex", 20, 60, 20);
		verify(sam).sendTitle("Welcome Sam", "Have fun, Sam", 20, 60, 20);
		assertEquals("Hello Alex!\nPlease read the rules.", form(alex).getContent());
		assertEquals("Hello Sam!\nPlease read the rules.", form(sam).getContent());
	}
}
