package es.renlavik.telegram.themes;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.objects.Theme;

/**
 * The README's run command (mvn -q -Prun test): starts the theme server stand-in on loopback,
 * installs the Telegram client stand-in, runs the app under Robolectric from its launcher to the main screen and prints what each of
 * its tabs lists.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        System.out.println("Theme server stand-in at " + TestServer.get().url());
        standin.TelegramClient.install(org.robolectric.RuntimeEnvironment.getApplication());
        MainActivity main = AppTest.startApp();
        ViewPager pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println();
            System.out.println(pager.getAdapter().getPageTitle(i));
            int n = 0;
            for (Theme theme : AppTest.page(main, i)) {
                System.out.printf("%3d. %-26s %s  downloads %5s  rating %s%n", ++n, theme.title,
                        theme.getDateFormatted(), theme.total, theme.rate);
            }
        }
    }
}
