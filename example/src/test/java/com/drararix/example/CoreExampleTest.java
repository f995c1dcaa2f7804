/*
 * Starts the example application and checks that the core auto-configuration and its static
 * helpers work inside it. The helpers checked are the application-context holder, config lookup
 * with a default, business ids, the rate-limiter registry, header info text and the SQL fragments
 * of query condition items. The helpers are static, so they only work once the context has started
 * and filled them in.
 */
package com.drararix.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drararix.commons.core.config.CoreAutoConfiguration;
import com.drararix.commons.core.header.WtHeader;
import com.drararix.commons.core.ratelimit.WtRateLimiter;
import com.drararix.commons.core.sql.QueryConditionItem;
import com.drararix.commons.core.sql.QueryTypeEnum;
import com.drararix.commons.core.util.BidUtils;
import com.drararix.commons.core.util.ConfigUtil;
import com.drararix.commons.core.util.SpringContextUtil;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/** Job 5 of issue 2: 005_core as the example application starts it. */
@SpringBootTest(classes = ExampleApplication.class)
class CoreExampleTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void coreAutoConfigurationAndItsUtilities() {
        // Exactly one CoreAutoConfiguration bean must exist.
        assertTrue(context.getBeanNamesForType(CoreAutoConfiguration.class).length == 1);
        // The holder keeps the same context instance that the test was given.
        assertSame(context, SpringContextUtil.getApplicationContext());
        assertEquals("example", ConfigUtil.getKV("spring.application.name"));
        // A missing key returns the default passed in, here 3.
        assertEquals(3, ConfigUtil.getKV("absent.core.setting", 3));

        Set<String> bids = new HashSet<>();
        // The loop makes 1000 ids, each 32 characters long and not empty; the set size of 1000
        // proves that no id repeats.
        for (int i = 0; i < 1000; i++) {
            String bid = BidUtils.bid("orders");
            assertEquals(32, bid.length());
            assertFalse(BidUtils.isEmptyBid(bid));
            bids.add(bid);
        }
        assertEquals(1000, bids.size());
        assertTrue(BidUtils.isEmptyBid(BidUtils.emptyBid()));

        // setRating registers example.core at 50 permits, and the info text lists it as
        // example.core->50.0 followed by CRLF.
        WtRateLimiter.setRating("example.core", 50);
        WtRateLimiter.limiting("example.core");
        // A rate of 0 is accepted without throwing.
        WtRateLimiter.limiting("example.core.off", 0);
        assertTrue(WtRateLimiter.getRatingInfo().contains("example.core->50.0\r\n"));

        // The info text joins cid, uid and language; a blank timezone and the trace id are left
        // out, and a header with nothing set gives Optional.empty().
        assertEquals(Optional.of("cid=5;uid=7;language=zh_CN"),
                WtHeader.header().cid(5L).uid(7L).language("zh_CN").timezone(" ").traceId("t1").build().getInfo());
        assertEquals(Optional.empty(), WtHeader.header().build().getInfo());

        QueryConditionItem item = new QueryConditionItem();
        item.setColumn("name");
        item.setProperty("keyword");
        item.setType(QueryTypeEnum.LIKE);
        // LIKE wraps the property in CONCAT with %, while LESS puts the property placeholder on
        // the left and the column on the right.
        assertEquals("name like CONCAT('%', #{keyword}, '%') ", item.getConditionHolder());
        item.setType(QueryTypeEnum.LESS);
        assertEquals("#{keyword} > name ", item.getConditionHolder());
    }
}
