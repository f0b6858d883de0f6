package open.batoru;

import java.time.LocalDate;
import java.util.concurrent.ThreadLocalRandom;

import javafx.scene.image.Image;

import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardEmojiSpray;

/**
 * A bundle of jokes that are only active on April Fools' Day (04/01).
 */
@Deprecated
public class UtilFools {
	/**
	 * Computed once when the class loads, so a session running past midnight keeps its first
	 * value.
	 */
	public static Boolean IS_FOOLS_DAY;
	
	//Emoji sprayed over cards on April Fools' Day
	private static final Image IMAGE_UOOH;
	
	static {
		LocalDate today = LocalDate.now();
		IS_FOOLS_DAY = today.getMonthValue() == 4 && today.getDayOfMonth() == 1;
		IMAGE_UOOH = new Image("file:images/textures/gfx/vtuber/emojis/4.png");
	}
	
	/**
	 * Randomizes the upper/lower case of every letter of a String, on April Fools' Day only.
	 * Japanese texts are left untouched.
	 * 
	 * @return The String with randomized letter case
	 */
	public static String randomizeCase(String input) {
		if(!IS_FOOLS_DAY) {
			return input;
		}
		
		StringBuilder result = new StringBuilder(input.length());

	    // Japanese text is returned unchanged even on the day.
	    if(Main.getSettings().getGameLanguage().equals("jp")) {
	    	return input;
	    }
	    
	    for(char c : input.toCharArray()) {
	        if(Character.isLetter(c)) {
	            // Each call draws new random cases, so the same input can come out differently
	            // each time.
	            result.append(ThreadLocalRandom.current().nextBoolean() ? Character.toUpperCase(c) : Character.toLowerCase(c));
	        }else {
	            result.append(c);
	        }
	    }

	    return result.toString();
	}
	
	public static void playUoohEmojiSpray(Card3D card3D) {
		// Outside the day this does nothing, so callers need no date check.
		if(!IS_FOOLS_DAY) {
			return;
		}
		
		AnimationCardEmojiSpray aniSpray = new AnimationCardEmojiSpray(card3D, 9, 12, 
				1000, 1000, 360, 1080, 40, 40, () -> {
					return IMAGE_UOOH; 
				});
		aniSpray.setStaticCycleDuration(2_000);
		aniSpray.play();
	}
	
	private UtilFools() {}
}
