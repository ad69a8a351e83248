package com.garsavex;

import android.text.TextUtils;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;

import java.sql.SQLException;
import java.util.List;

/**
 * Holds the currently opened guide.
 */
@SuppressWarnings("unused")
public class DataController {
    /**
     * Volatile so reads without the lock see the latest value; writes go through the synchronized
     * setter.
     */
    private volatile Guide mCurrentGuide;

    private DataController() {
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static final class LazyHolder {
        private static final DataController INSTANCE = new DataController();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        super.clone();
        // The singleton can never be cloned; this always throws.
        throw new CloneNotSupportedException();
    }

    public static DataController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Get the current guide globally
     */
    public Guide getCurrentGuide() {
        // The volatile field is read once, so the checks below all work on the same guide.
        Guide potentialLastOpenedGuide = mCurrentGuide;
        // If it's still null, fall back to the shared prefs to get the last opened guide.
        if (potentialLastOpenedGuide == null) {
            final UserSharedPreferences userSharedPreferences = getUserSharedPreferences();
            final String lastGuide = userSharedPreferences.getLastOpenedGuideKey();

            // Did the shared prefs have a last opened guide to use?
            if (!TextUtils.isEmpty(lastGuide)) {
                // Get the cached server listed guides
                final List<TransientGuide> guideList = GuideManager.getInstance().getCachedServerListedGuides(
                        LanguageManager.getInstance().getAppLanguage());
                // Iterate over the guide list and see if the right guide was found
                for (TransientGuide guide : guideList) {
                    // The first cached guide whose key matches wins.
                    if (guide.getStringKey().equals(lastGuide)) {
                        potentialLastOpenedGuide = guide;
                        break;
                    }
                }
            }
        }

        // Only keep the guide if it is downloaded for its language
        if (potentialLastOpenedGuide != null) {
            try {
                // A guide is kept only if the core database has it for its guide id and language.
                // A SQL error counts as not downloaded.
                if (!DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideLanguageDao()
                        .existsForGuideAndLanguage(potentialLastOpenedGuide.getGuideId(), potentialLastOpenedGuide.getLanguage())) {
                    potentialLastOpenedGuide = null;
                }

            } catch (SQLException e) {
                TwLog.e(this.getClass(), "The current guide is not downloaded " + potentialLastOpenedGuide);
                potentialLastOpenedGuide = null;
            }
        }

        // If both are empty, then just set it empty.
        setCurrentGuide(potentialLastOpenedGuide);

        // Each call writes the result back through setCurrentGuide, so a guide that is no longer
        // downloaded also clears the stored last-opened guide.
        return mCurrentGuide;
    }

    /**
     * Keeps the in-memory guide and the stored last-opened guide in step, including when the guide
     * is null.
     */
    public synchronized void setCurrentGuide(Guide guide) {
        mCurrentGuide = guide;
        // Ensure the shared preferences and guide data is in sync
        getUserSharedPreferences().setLastOpenedGuide(guide);
    }

    public UserSharedPreferences getUserSharedPreferences() {
        return UserSharedPreferences.get();
    }
}
