package bravirex.canyoudrawit;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * Static state shared across activities. Values last only as long as the process and are never
 * saved here.
 */
public class Variables {

	/**
	 * Feeds the tutorial size formulas: 0 gives the base sizes, 1 or more removes text padding,
	 * and 3.5 makes the button divisor zero.
	 */
	static double asp_ofs = 0;
	
	static int currentDifficulty = 0; // сложность на данный момент. 0 - уровни на пальчиковых граффити, 1 - уровни на карандашных граффити 
	static int currentLevelNumber = 0; // номер уровня в свайпе
	
	static int starsCount = 3;
	static int finishResult = 1; // 0 - в одно касание, 1 - в несколько, -1 - оставлен какой-то след
	static int pointTouched; // нажата ли точка (считается только для уровня с одним точкой)
	static int levelSolved; 	
	static int lineAdded;
	static int circleAdded;
	
	/**
	 * Stays null until something assigns it.
	 */
	static int[] starReached; // количество достигнутых звёзд сверху вниз за уровень
	
	static boolean needToSetUp = true; // нужно ли сделать setUp?
	static boolean improved = false; // улучшился ли результат 
	
	static int GLwidth;
	static int GLheight;	
	
	static Bitmap lastScreenshot; // скриншот последнего неудачно пройденного уровня	
	static Bitmap finalScreenshot; // скриншот, сделанный по окончании уровня, но не пройденного
	
	static boolean firstLevelLoading = true; // является ли момент запуска уровня первым или же неудачным
	/**
	 * SplashActivity resets this to false in its onStop().
	 */
	static boolean newActivityStarted = false; // была ли начата новая активити
	
	static MediaPlayer backgroundMusic; // фоновая музыка игрового класса	
	static boolean music_on = false;	
	
    static SoundPool soundPool; // звуки отрисовки
	static boolean sounds_on = false;
	
	static boolean needScreenshot = false; // нужно ли делать скриншот 
	
	static boolean playGamesConnected = false;
	
}
