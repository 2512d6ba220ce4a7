/*
 * Nukkit plugin that greets each joining player with a title, a two-button modal form and a custom
 * join message, each switched on or off in the config. On enable it registers itself for events
 * and writes a default config. Each join reads the settings again, puts the player's name into the
 * texts, and schedules the title and form as delayed tasks.
 */
package net.gartetra.advancedwelcome;

import cn.nukkit.Player;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.Listener;
import cn.nukkit.event.player.PlayerJoinEvent;
import cn.nukkit.form.window.FormWindowModal;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.scheduler.NukkitRunnable;
import cn.nukkit.utils.TextFormat;

public class Main extends PluginBase implements Listener {
	
	/**
	 * These fields only hold the settings from the most recent join and are overwritten on every
	 * join.
	 */
	private boolean 	title;
	private boolean 	ui;
	private boolean 	joinmessage;
	private String 		title_title;
	private String 		title_subtitle;
	private String 		ui_title;
	private String 		ui_content;
	private String 		button1;
	private String 		button2;
	private String 		message;
	private int 		fadein;
	private int 		stay;
	private int 		fadeout;
	private int 		title_delay;
	private int 		ui_delay;
	private Player 		player;

    @Override
    public void onEnable() {
        getLogger().info(TextFormat.GREEN + "WelcomeUI " + TextFormat.AQUA + "By ALDRENVALE " + TextFormat.WHITE + "has been enabled!");
        // Registering this object as its own listener is what lets onJoin receive join events.
        this.getServer().getPluginManager().registerEvents(this, this);
        this.saveDefaultConfig();
    }
    @EventHandler
	public void onJoin(PlayerJoinEvent e) {
    	// Settings are read again on every join; the delayed tasks get this join's values as copies,
    	// so a later join does not change what an earlier player is shown.
    	title = getConfig().getBoolean("Title-Enable");
    	ui = getConfig().getBoolean("UI-Enable");
    	joinmessage = getConfig().getBoolean("Join-Message-Enable");
    	// %p becomes the joining player's name, so "Welcome %p" for a player named Steve becomes
    	// "Welcome Steve".
    	title_title = getConfig().getString("Title-Title").replace("%p", e.getPlayer().getName());
    	title_subtitle = getConfig().getString("Title-Subtitle").replace("%p", e.getPlayer().getName());
    	ui_title = getConfig().getString("UI-Title").replace("%p", e.getPlayer().getName());
    	// The form body also turns %n into a line break, so "Hi %p%nEnjoy" becomes "Hi Steve", a
    	// new line, then "Enjoy".
    	ui_content = getConfig().getString("UI-Content").replace("%p", e.getPlayer().getName()).replace("%n", "\n");
    	button1 = getConfig().getString("UI-Button1").replace("%p", e.getPlayer().getName());
    	button2 = getConfig().getString("UI-Button2").replace("%p", e.getPlayer().getName());
    	message = getConfig().getString("Join-Message").replace("%p", e.getPlayer().getName());
    	fadein = getConfig().getInt("Title-FadeIn");
    	stay = getConfig().getInt("Title-Stay");
    	fadeout = getConfig().getInt("Title-FadeOut");
    	title_delay = getConfig().getInt("Title-Delay");
    	ui_delay = getConfig().getInt("UI-Delay");
    	player = e.getPlayer();
		// The anonymous tasks can only capture final or effectively final locals, which is why the
		// fields are copied here.
		final String title_title = this.title_title, title_subtitle = this.title_subtitle;
		final String ui_title = this.ui_title, ui_content = this.ui_content, button1 = this.button1, button2 = this.button2;
		final int fadein = this.fadein, stay = this.stay, fadeout = this.fadeout;
		// delays are configured in seconds, the scheduler counts ticks (20 per second)
		if (title == true) {
			// With Title-Delay set to 3, the task runs after 3*20 = 60 ticks.
			new NukkitRunnable() {
				@Override
				public void run() {
					showTitle(e.getPlayer(), title_title, title_subtitle, fadein, stay, fadeout);
				}
			}.runTaskLater(this, title_delay*20);
		}
		if (ui == true) {
			new NukkitRunnable() {
				@Override
				public void run() {
					showUI(e.getPlayer(), ui_title, ui_content, button1, button2);
				}
			}.runTaskLater(this, ui_delay*20);
		}
		if (joinmessage == true) {
			// When disabled, the server's default join message is left as it is.
			e.setJoinMessage(message);
		}
	}
	private void showTitle (Player player, String title_title, String title_subtitle, int fadein, int stay, int fadeout) {
		player.sendTitle(title_title, title_subtitle, fadein, stay, fadeout);
	}
	@SuppressWarnings("deprecation")
	private void showUI(Player player, String ui_title, String ui_content, String button1, String button2) {
		// A modal form has exactly two buttons, filled from the UI-Button1 and UI-Button2
		// settings.
		FormWindowModal gui = new FormWindowModal(ui_title, ui_content, button1, button2);
		player.showFormWindow(gui);
	}
}
