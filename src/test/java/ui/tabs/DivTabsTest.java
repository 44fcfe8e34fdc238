/*
 * Runs under Robolectric to check two things. DivTabsProvider must call its nine injected
 * ObjectProviders each time get builds a DivTabs. PagerController must move a p_2, which is a
 * ViewPager, and read the position back.
 */
package ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.yandex.div.internal.widget.tabs.p_2;
import com.yandex.div.internal.widget.tabs.t_2;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.ObjectProvider;

/** Div tabs. */
@RunWith(RobolectricTestRunner.class)
public class DivTabsTest {

    @Test
    public void providerBuildsANewDivTabsFromEachOfItsProvidersOnEveryGet() {
        // One counter is shared by all nine providers, so its value is the total number of calls
        // across them.
        AtomicInteger calls = new AtomicInteger();
        Context context = RuntimeEnvironment.getApplication();
        // Only the fourth provider yields a t_2 and the last yields the application context. The
        // others yield null.
        DivTabsProvider provider = DivTabsProvider.create(counting(calls, null), counting(calls, null), counting(calls, null),
                counting(calls, new t_2()), counting(calls, null), counting(calls, null), counting(calls, null),
                counting(calls, null), counting(calls, context));
        DivTabs first = provider.get();
        // Nine calls for a single get, and 18 after the second, show that each get asks the
        // providers again and caches nothing.
        assertEquals(9, calls.get());
        assertNotSame(first, provider.get());
        assertEquals(18, calls.get());
    }

    /**
     * Every call of the returned provider increments the shared counter and returns the same
     * value.
     */
    private static <T> ObjectProvider<T> counting(AtomicInteger calls, T value) {
        return () -> {
            calls.incrementAndGet();
            return value;
        };
    }

    @Test
    public void pagerControllerMovesThePagerAndReadsItBack() {
        p_2 pager = new p_2(RuntimeEnvironment.getApplication());
        // Three pages make position 2 valid. ViewPager clamps setCurrentItem to count minus one,
        // so with fewer pages the assertions below would fail.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so an identity check is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        PagerController controller = new PagerController(pager);
        controller.setCurrentPosition(2);
        assertEquals(2, controller.getCurrentPosition());
        // Checks that the controller moved the real pager and did not only keep the value itself.
        assertEquals(2, pager.getCurrentItem());
    }
}
