package com.garsavex.account;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.account.SilentSignInFailedActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.Base64DecoderException;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.CheckSessionRequest;
import com.garsavex.network.api.CheckSessionResponse;
import com.garsavex.network.api.CheckUserInputRequest;
import com.garsavex.network.api.CheckUserInputResponse;
import com.garsavex.network.api.DeactivateDeviceRequest;
import com.garsavex.network.api.DeactivateDeviceResponse;
import com.garsavex.network.api.GetUserDataRequest;
import com.garsavex.network.api.GetUserDataResponse;
import com.garsavex.network.api.GetUserDevicesRequest;
import com.garsavex.network.api.GetUserDevicesResponse;
import com.garsavex.network.api.SendEmailChangeEmailRequest;
import com.garsavex.network.api.SendEmailChangeEmailResponse;
import com.garsavex.network.api.SendResetPasswordEmailRequest;
import com.garsavex.network.api.SendResetPasswordEmailResponse;
import com.garsavex.network.api.SendSignUpEmailRequest;
import com.garsavex.network.api.SendSignUpEmailResponse;
import com.garsavex.network.api.SignInRequest;
import com.garsavex.network.api.SignInResponse;
import com.garsavex.network.api.SignOutRequest;
import com.garsavex.network.api.SignOutResponse;
import com.garsavex.network.api.SignUpRequest;
import com.garsavex.network.api.SignUpResponse;
import com.garsavex.network.api.UpdateUserDataRequest;
import com.garsavex.network.api.UpdateUserDataResponse;
import com.garsavex.network.api.VerifyCodeRequest;
import com.garsavex.network.api.VerifyCodeResponse;
import com.garsavex.notification.ChannelTemplate;
import com.garsavex.notification.TwNotificationManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class UserAccountManager {

	//
	// Class Constants
	//

	private static final String ACCOUNT_ENCRYPTION_RAW_ENCRYPTION_KEY = "A_E_R_E_K";
	private static final String ACCOUNT_ENCRYPTION_RAW_INITIALIZATION_VECTOR = "A_E_R_I_V";

	private static final String ENCRYPTION_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_ENCRYPTION_ALGORITHM = "AES";

	/**
	 * Property holding the last locally sign in user id
	 */
	private static final String LAST_SIGNED_IN_USER_ID = "L_S_I_U_I_D";

	/**
	 * Property holding the last checked session time
	 */
	private static final String LAST_CHECKED_SESSION_TIME = "L_C_S_T";

	/**
	 * Name of the UserAccountManager shared preferences file
	 */
	private static final String USER_ACCOUNT_MANAGER_SHARED_PREFERENCES_FILE_NAME = "U_A_M_S_P";

	/**
	 * The file name for the serialized signed in user file
	 */
	private static final String SERIALIZED_SIGNED_IN_USER_FILE_NAME = "S_S_I_U";

	/**
	 * Holdoff between after a silent sign in failed until the user gets prompted
	 */
	private static final long SILENT_SIGN_IN_FAILED_PROMPT_DELAY = 2000L;


	//
	// Instance Variables
	//

	private Context mApplicationContext;
	private SharedPreferences mUserAccountManagerSharedPreferences;
	private File mSerializedSignedInUserFile;
	private boolean mEncryptionInitialized;
	private Cipher mUserEncryptCypher;
	private Cipher mUserDecryptCipher;

	/**
	 * Cached reference to the currently signed in User, if any.
	 */
	private volatile User mSignedInUser;

	private volatile PendingIdentityProviderSilentSignIn mPendingIdentityProviderSilentSignIn;
	private Handler mMainThreadHandler;


	//
	// Algorithms
	//

	private UserAccountManager() {}

	/**
	 * Provides access to the singleton instance.
	 */
	public static UserAccountManager getInstance() {
		return LazyHolder.INSTANCE;
	}


	//
	// Initialization
	//

	/**
	 * Initialize the UserAccountManager and supply it with the application Context
	 * that it will use to get at the SharedPreferences data it owns.
	 *
	 * @param applicationContext
	 *            The application Context this UserAccountManager will use
	 */
	public void initialize(final Context applicationContext) {
		// Only the first call takes effect; later contexts are ignored. Every other method reads
		// fields set here, so this must run before any of them.
		if (mApplicationContext == null) {
			mApplicationContext = applicationContext;
			mUserAccountManagerSharedPreferences = mApplicationContext.getSharedPreferences(USER_ACCOUNT_MANAGER_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
			mSerializedSignedInUserFile = new File(mApplicationContext.getFilesDir(), SERIALIZED_SIGNED_IN_USER_FILE_NAME);
			initializeEncryption(false);

			mMainThreadHandler = new Handler(Looper.getMainLooper());
		}
	}

	/**
	 * Builds the AES ciphers from key material kept in the preferences, or generates fresh
	 * material when none is stored. With retry=true the stored values are ignored, so the
	 * generation branch always runs and no further recursion happens; nesting is at most one
	 * level. If the retry also fails, mEncryptionInitialized stays false: nothing is written to or
	 * read from the user file, and the signed-in user lives only in memory.
	 */
	private void initializeEncryption(final boolean retry) {
		try {
			byte[] encryptionKey = null;
			byte[] initializationVector = null;

			// Retrieve key material from SharedPreferences. For retries, the key material is not considered valid.
			String rawKey = retry
					? null
					: mUserAccountManagerSharedPreferences.getString(ACCOUNT_ENCRYPTION_RAW_ENCRYPTION_KEY, null);
			String rawInitializationVector = retry
					? null
					: mUserAccountManagerSharedPreferences.getString(ACCOUNT_ENCRYPTION_RAW_INITIALIZATION_VECTOR, null);

			// Check if we have no key material at all (e.g.: first app start)
			if ((rawKey == null) || (rawInitializationVector == null)) {
				// Generate AES key material
				SecureRandom secureRandom = new SecureRandom();
				encryptionKey = new byte[16]; // AES-128-bit
				// CBC needs an IV of one AES block, 16 bytes, which here equals the key length.
				initializationVector = new byte[encryptionKey.length];
				secureRandom.nextBytes(encryptionKey);
				secureRandom.nextBytes(initializationVector);

				// Store the newly generated key material Base64 encoded in the SharedPreferences
				mUserAccountManagerSharedPreferences.edit().putString(ACCOUNT_ENCRYPTION_RAW_ENCRYPTION_KEY, Base64.encode(encryptionKey)).apply();
				// If either stored value is missing at the next start, both are regenerated. Key
				// and IV are only ever used as a pair.
				mUserAccountManagerSharedPreferences.edit().putString(ACCOUNT_ENCRYPTION_RAW_INITIALIZATION_VECTOR, Base64.encode(initializationVector)).apply();
			} else {
				// Get the key material for encryption of the UserAccount data

				// Try and check for the legacy encoding scheme of the key material
				final Charset legacyCharset = Charset.forName("ISO-8859-1");
				byte[] rawKeyBytes = rawKey.getBytes(legacyCharset);
				byte[] rawInitializationVectorBytes = rawInitializationVector.getBytes(legacyCharset);
				// Telling the two storage formats apart by length works because ISO-8859-1 turns
				// every character into exactly one byte. A raw 16-byte value therefore reads back
				// as 16 bytes, while its Base64 form has 24 characters (22 without padding) and
				// can never measure 16.
				if ((rawKeyBytes.length == 16) && (rawInitializationVectorBytes.length == 16)) {
					/*
					 * Key and initialization vector stored in the legacy ISO-8859-1 encoding. Re-store them Base64
					 * encoded in the SharedPreferences.
					 */
					encryptionKey = rawKeyBytes;
					initializationVector = rawInitializationVectorBytes;
					mUserAccountManagerSharedPreferences.edit().putString(ACCOUNT_ENCRYPTION_RAW_ENCRYPTION_KEY, Base64.encode(encryptionKey)).apply();
					mUserAccountManagerSharedPreferences.edit().putString(ACCOUNT_ENCRYPTION_RAW_INITIALIZATION_VECTOR, Base64.encode(initializationVector)).apply();
				} else {
					// Exactly one of the two values is 16 bytes here, so key and IV disagree on
					// format. Both are thrown away and regenerated together. A user file sealed
					// with the old pair can no longer be opened with the new one; when decryption
					// throws, getSerializedSignedInUser deletes that file.
					if ((rawKeyBytes.length == 16) || (rawInitializationVectorBytes.length == 16)) {
						// Inconsistent key material: start over with newly generated key material
						initializeEncryption(true);
						return;
					}

					// Key material is Base64 encoded
					encryptionKey = Base64.decode(rawKey);
					initializationVector = Base64.decode(rawInitializationVector);
				}
			}

			// Create secret key and initialization vector from the key material
			SecretKey secretKey = new SecretKeySpec(encryptionKey, KEY_ENCRYPTION_ALGORITHM);
			// Encryption and decryption use the same key and IV, so a file written earlier can be
			// opened after a restart as long as the stored material is unchanged.
			IvParameterSpec ivParameterSpec = new IvParameterSpec(initializationVector);

			// Further initialize the data encryption capabilities
			mUserEncryptCypher = Cipher.getInstance(ENCRYPTION_TRANSFORMATION);
			mUserDecryptCipher = Cipher.getInstance(ENCRYPTION_TRANSFORMATION);

			// Initialize both ciphers
			mUserEncryptCypher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
			mUserDecryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

			// Remember we are good to go
			mEncryptionInitialized = true;
		} catch (GeneralSecurityException | Base64DecoderException e) {
			String message = "Could not initialize user data encryption!";

			if (!retry) {
				message += "Retrying with new key/vector.";
				TwLog.e(getClass(), message, e);
				CrashLogger.getInstance().logException(new RuntimeException(message, e));

				initializeEncryption(true);
			} else {
				message += "User data will not be serialized to file storage.";
				TwLog.e(getClass(), message, e);
				CrashLogger.getInstance().logException(new RuntimeException(message, e));
			}
		}
	}


	//
	// Class Helpers
	//

	private synchronized SealedObject encryptUser(final User user) throws IOException, IllegalBlockSizeException {
		// Both helpers are synchronized because they share one Cipher instance per direction, and
		// a Cipher must not be used from two threads at once.
		return new SealedObject(user, mUserEncryptCypher);
	}

	private synchronized User decryptUser(final SealedObject userEnvelope) throws ClassNotFoundException, BadPaddingException, IllegalBlockSizeException, IOException {
		return (User)userEnvelope.getObject(mUserDecryptCipher);
	}


	//
	// Public Interface - Getters
	//

	public long getLastSignedInUserId() {
		// 0 until a user has signed in or after clearData.
		return mUserAccountManagerSharedPreferences.getLong(LAST_SIGNED_IN_USER_ID, 0L);
	}

	public synchronized void setLastSignedInUserId(final long userId) {
		mUserAccountManagerSharedPreferences.edit().putLong(LAST_SIGNED_IN_USER_ID, userId).apply();
	}

	public synchronized User getSignedInUser() {
		// The user is loaded lazily, only while the cache is empty and the file exists. The load
		// passes serializeUser=false, so the file is not rewritten. If decryption fails the file
		// is deleted, so the failing load is not repeated. If encryption never initialized, the
		// load returns null and the file stays, so every call checks it again.
		if ((mSignedInUser == null) && mSerializedSignedInUserFile.exists()) {
			// Attempt to load the signed in user from file
			setSignedInUser(getSerializedSignedInUser(), false);
		}
		return mSignedInUser;
	}

	public synchronized long getSignedInUserId() {
		User user = getSignedInUser();
		// 0 when nobody is signed in, matching the default of getLastSignedInUserId.
		return (user != null)
				? user.getId()
				: 0;
	}


	//
	// User File Serialization
	//

	private synchronized User getSerializedSignedInUser() {
		User user = null;
		// Without initialized ciphers, nothing is read and null is returned; the file is left in
		// place.
		if (mEncryptionInitialized) {
			// Load the encrypted User envelope from file
			SealedObject userEnvelope = (SealedObject)FileHelper.loadObject(mSerializedSignedInUserFile);
			if (userEnvelope != null) {
				// Decrypt the user envelope and retrieve the User
				try {
					user = decryptUser(userEnvelope);

				} catch (ClassNotFoundException | BadPaddingException | IllegalBlockSizeException | IOException e) {
					TwLog.e(getClass(), "Could not decrypt serialized signed in user!", e);
					CrashLogger.getInstance().logException(new RuntimeException("Could not decrypt serialized user!", e));

					// A file that fails to decrypt is deleted, so the user simply counts as signed
					// out instead of failing on every later load.
					if (!mSerializedSignedInUserFile.delete()) {
						TwLog.e(getClass(), "Could not delete serialized signed in user file!");
					}
				}
			}
		}
		return user;
	}

	/**
	 * Encrypts the supplied signed in User and serializes it to file storage, overwriting the previously stored
	 * signed in user data. For a NULL User, an existing file is deleted; if that fails, nothing is written.
	 *
	 * @param signedInUser
	 *            The updated signed in User data to serialize
	 *
	 * @return WHETHER or not the local User was serialized to file storage
	 */
	public synchronized boolean setSerializedSignedInUser(final User signedInUser) {
		boolean success = false;

		// Returning false here still leaves the in-memory user updated by setSignedInUser.
		if (!mEncryptionInitialized) {
			TwLog.w(getClass(), "Encryption not initialized. Must not serialize unencrypted user data to file storage.");
		} else if ((signedInUser == null) && mSerializedSignedInUserFile.exists() && !mSerializedSignedInUserFile.delete()) {
			TwLog.e(getClass(), "Could not delete serialized signed in user file!");
		} else {
			// Encrypt the updated user envelope and persist it to file
			try {
				// A null user reaches this branch when the file was absent or its deletion
				// succeeded. The file is then written again holding a sealed null, which later
				// decrypts to a null User. So an existing file alone does not mean someone is
				// signed in.
				if (FileHelper.writeObject(encryptUser(signedInUser), mSerializedSignedInUserFile)) {
					success = true;
				}
			} catch (IOException | IllegalBlockSizeException e) {
				TwLog.e(getClass(), "Could not save serialized signed in user to file!", e);
				CrashLogger.getInstance().logException(new RuntimeException("Could not save serialized signed in user to file!", e));
			}
		}

		return success;
	}

	/**
	 * Sets a supplied User as the new signed in User and manages the local session as well as the serialized User
	 * profile data contained in {@link #SERIALIZED_SIGNED_IN_USER_FILE_NAME}.
	 *
	 * @param signedInUser
	 *            The new User to be cached and serialized as the locally signed in User profile (or NULL if the User
	 *            is to be signed out)
	 * @param serializeUser
	 *            WHETHER or not the supplied User should be serialized to file as the last signed in User's data
	 *
	 * @return WHETHER or not the user's local session was established and set
	 */
	private synchronized boolean setSignedInUser(final User signedInUser, final boolean serializeUser) {
		boolean success = false;

		// Keep track of whether a user change actually took place
		final long previousUserId = (mSignedInUser != null)
				? mSignedInUser.getId()
				: 0L;
		final long newUserId = (signedInUser != null)
				? signedInUser.getId()
				: 0L;

		// The sign-off steps must run before mSignedInUser is overwritten, because they need the
		// previous user's identity provider. They run only when a cached user is being cleared;
		// clearing an already empty cache does nothing here. A non-null user is always recorded as
		// last signed in, even on a lazy load that skips serialization.
		if (signedInUser != null) {
			// Remember the provided user as the last signed in user
			setLastSignedInUserId(signedInUser.getId());
		} else if (mSignedInUser != null) {
			// Perform the necessary sign-off procedures if user is cleared from the cache
			NetworkManager.getInstance().clearSession();
			mSignedInUser.getIdentityProvider().newAuthenticator().invalidateSession(mApplicationContext);
		}

		// Update the cached reference
		mSignedInUser = signedInUser;
		// mSignedInUser is already replaced at this point, so the in-memory user changes even when
		// serialization fails and this method returns false. OnUserChangedTask runs only after a
		// successful write and only when the id differs. Refreshes, password changes and silent
		// sign-ins keep the same id and do not trigger it. Signing out goes from an id to 0 and
		// does trigger it.
		if (serializeUser) {
			// Serialize the User to file storage
			if (setSerializedSignedInUser(signedInUser)) {
				success = true;

				if (previousUserId != newUserId) {
					// User account changed
					new OnUserChangedTask(newUserId,
							LanguageManager.getInstance().getAppLanguage(),
							mApplicationContext)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		} else {
			// Update succeeded although serialization to account file was skipped
			success = true;
		}

		return success;
	}


	//
	// Public Interface - Setters
	//

	/**
	 * Authenticates with the Garsavex API using the credentials of the supplied IdentityProvider and, if available,
	 * the user e-mail. On success, the user data is retrieved and the resulting User is set as the signed in User.
	 *
	 * @param identityProvider
	 *            {@link IdentityProvider}-based (source/identity) provider and access credential included
	 * @param email
	 *            If there is an e-mail associated with the supplied data, it is to be provided, otherwise NULL
	 * @param location
	 *            The current Android device location
	 * @param currentlyAutoCompletedCountryIso
	 *            The ISO of the country in which the device currently resides
	 * @param isInteractive
	 *            WHETHER or not this sign-in is interactively performed by the user
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The newly signed in {@link User}, if successful, or NULL if not.
	 */
	public User signIn(final IdentityProvider identityProvider, final String email, final Location location, final String currentlyAutoCompletedCountryIso, final boolean isInteractive, final Language language) {
		// User signed in
		User signedInUser = null;

		// Get a NetworkManager reference and execute the SignInRequest
		NetworkManager networkManager = NetworkManager.getInstance();
		SignInRequest signInRequest = new SignInRequest(
				identityProvider,
				email,
				location,
				currentlyAutoCompletedCountryIso,
				isInteractive,
				language,
				mApplicationContext);
		SignInResponse signInResponse = networkManager.execute(signInRequest);
		// checkResponse may already sign out a current local user, posting SignOutSuccessfulEvent
		// before the SignInFailedEvent below.
		if (!checkResponse(signInResponse)) {
			// Sign in failed

			EventBus.getDefault().post(new SignInFailedEvent(UserAccountManager.getErrorMessage(signInResponse), UserAccountManager.getErrorCode(signInResponse), UserAccountManager.getUserId(signInResponse), UserAccountManager.getCode(signInResponse), UserAccountManager.getDeviceList(signInResponse), UserAccountManager.getActiveDeviceLimit(signInResponse)));
		} else {
			// Sign in succeeded. Get the user data and construct a user
			GetUserDataRequest getUserDataRequest = new GetUserDataRequest(mApplicationContext, language);
			GetUserDataResponse getUserDataResponse = networkManager.execute(getUserDataRequest);
			// The failure event takes its message and error code from the user-data response, but
			// the user id, code, devices and limit from the sign-in response.
			if (!checkResponse(getUserDataResponse)) {
				// Get user data failed

				EventBus.getDefault().post(new SignInFailedEvent(UserAccountManager.getErrorMessage(getUserDataResponse), UserAccountManager.getErrorCode(getUserDataResponse), UserAccountManager.getUserId(signInResponse), UserAccountManager.getCode(signInResponse), UserAccountManager.getDeviceList(signInResponse), UserAccountManager.getActiveDeviceLimit(signInResponse)));
			} else {
				// Get user data succeeded. Combine the data to a new user instance
				signedInUser = new User(identityProvider, signInResponse.getUserId(), getUserDataResponse.getUserData());

				// Explicitly set and serialize.
				setSignedInUser(signedInUser, true);

				// Update first session start count if not yet a count
				UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
				// 0 means not yet recorded. Only the first successful sign-in stores the app start
				// count it happened on.
				if (userSharedPreferences.getFirstSignInSession() == 0) {
					userSharedPreferences.setFirstSignInSession(userSharedPreferences.getAppStartCount());
				}

				// This is the ultimate notification of sign-in success
				TwLog.i(getClass(), "Successfully signed in: " + signedInUser);
				EventBus.getDefault().post(new SignInSuccessfulEvent(signedInUser));
			}
		}

		return signedInUser;
	}

	/**
	 * The result of signIn is discarded; callers learn the outcome only through the events signIn
	 * posts. The other *Async wrappers work the same way.
	 */
	public void signInAsync(final IdentityProvider identityProvider, final String email, final Location location, final String currentlyAutoCompletedCountryIso, final boolean isInteractive, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				signIn(identityProvider, email, location, currentlyAutoCompletedCountryIso, isInteractive, language);
			}
		});
	}

	/**
	 * Requests a sign-up e-mail to be sent to the supplied e-mail address.
	 *
	 * @param email
	 *            The e-mail address to which to send the e-mail
	 * @param location
	 *            The current Location of the Android device
	 * @param currentlyAutoCompletedCountryIso
	 *            The ISO of the country that was sensed for the device's current location
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The {@link SendSignUpEmailResponse} generated by the server
	 */
	public SendSignUpEmailResponse sendSignupEmail(final String email, final Location location, final String currentlyAutoCompletedCountryIso, final Language language) {
		// Execute the specified SendSignUpEmailRequest
		SendSignUpEmailRequest sendSignUpEmailRequest = new SendSignUpEmailRequest(email, location, currentlyAutoCompletedCountryIso, language, mApplicationContext);
		SendSignUpEmailResponse sendSignUpEmailResponse = NetworkManager.getInstance().execute(sendSignUpEmailRequest);
		if (!checkResponse(sendSignUpEmailResponse)) {
			// Send sign-up e-mail failed
			EventBus.getDefault().post(new SendSignUpEmailFailedEvent(UserAccountManager.getErrorMessage(sendSignUpEmailResponse), UserAccountManager.getErrorCode(sendSignUpEmailResponse)));
			return sendSignUpEmailResponse;
		}

		// Sending the e-mail went through
		TwLog.i(getClass(), "Signup email was sent to: " + email);
		EventBus.getDefault().post(new SendSignUpEmailSuccessfulEvent());

		return sendSignUpEmailResponse;
	}

	public void sendSignupEmailAsync(final String email, final Location location, final String currentlyAutoCompletedCountryIso, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				sendSignupEmail(email, location, currentlyAutoCompletedCountryIso, language);
			}
		});
	}

	/**
	 * Performs a formal user sign-off with the Garsavex Server. If the sign-off from the backend fails for some
	 * reason, the session is still invalidated locally.
	 *
	 * Note: A NULL valued response is returned in case no user was signed in as of the time of invocation.
	 *
	 * @return The {@link SignOutResponse} generated by the server
	 */
	public SignOutResponse signOut() {
		// Grab the signed in User. Abort if not available
		User signedInUser = getSignedInUser();
		if (signedInUser == null) {
			TwLog.e(getClass(), "User not signed in!");
			EventBus.getDefault().post(new SignOutFailedEvent(getErrorMessage(null), getErrorCode(null)));
			return null;
		}

		// Perform a sign-off and invalidate the backend session
		SignOutRequest signOutRequest = new SignOutRequest(mApplicationContext);
		// The server result only decides the log line; the local sign-out below runs either way.
		// checkResponse may already have signed the user out for codes 1001, 1005 or 1009.
		SignOutResponse signOutResponse = NetworkManager.getInstance().execute(signOutRequest);

		if (!checkResponse(signOutResponse)) {
			// Sign-out on the server failed. Proceed locally anyway.
			TwLog.w(getClass(), "Could not formally sign out the user on the server. Invalidating the local session and proceeding as if successful...");
		}

		// Invalidate the locally stored session data and clear the signed in User
		setSignedInUser(null, true);

		// User signed out
		TwLog.i(getClass(), "Signed out: " + signedInUser);
		// signedInUser was captured before clearing, so the event can still carry its identity
		// provider.
		EventBus.getDefault().post(new SignOutSuccessfulEvent(true, signedInUser.getIdentityProvider()));

		return signOutResponse;
	}

	public void signOutAsync() {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				signOut();
			}
		});
	}

	/**
	 * Verifies the supplied code with the Garsavex Server.
	 *
	 * @param code
	 *            The code to verify
	 * @param currentlyAutoCompletedCountryIso
	 *            The ISO of the current country as inferred by the Android device's location. Can be NULL.
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The {@link VerifyCodeResponse} generated by the server
	 */
	public VerifyCodeResponse verifyCode(final String code, final String currentlyAutoCompletedCountryIso, final Language language) {
		// Execute the specified VerifyCodeRequest
		VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest(code, currentlyAutoCompletedCountryIso, language, mApplicationContext);
		VerifyCodeResponse verifyCodeResponse = NetworkManager.getInstance().execute(verifyCodeRequest);
		if (!checkResponse(verifyCodeResponse)) {
			// Verifying the code failed
			EventBus.getDefault().post(new VerifyCodeFailedEvent(getErrorMessage(verifyCodeResponse), getErrorCode(verifyCodeResponse)));
		} else {
			// The code was verified
			EventBus.getDefault().post(new VerifyCodeSuccessfulEvent(verifyCodeResponse));
		}

		return verifyCodeResponse;
	}

	public void verifyCodeAsync(final String code, final String currentlyAutoCompletedCountryIso, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				verifyCode(code, currentlyAutoCompletedCountryIso, language);
			}
		});
	}

	/**
	 * Checks the validity of a user data combination of User ID, username and password.
	 *
	 * @param userId
	 *            The User ID to be checked
	 * @param username
	 *            The username to be checked
	 * @param password
	 *            The user password to be checked
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The {@link CheckUserInputResponse} generated by the server
	 */
	public CheckUserInputResponse checkUserInput(final long userId, final String username, final String password, final Language language) {
		// Execute the specified CheckUserInputRequest
		CheckUserInputRequest checkUserInputRequest = new CheckUserInputRequest(userId, username, password, language, mApplicationContext);
		CheckUserInputResponse checkUserInputResponse = NetworkManager.getInstance().execute(checkUserInputRequest);
		if (!checkResponse(checkUserInputResponse)) {
			// Checking user input failed
			EventBus.getDefault().post(new CheckUserInputFailedEvent(getErrorMessage(checkUserInputResponse), getErrorCode(checkUserInputResponse), userId, username, password));
		} else {
			// User data is valid. This is the ultimate notification of this success
			CheckUserInputSuccessfulEvent checkUserInputSuccessfulEvent = new CheckUserInputSuccessfulEvent(userId, username, password);

			EventBus.getDefault().post(checkUserInputSuccessfulEvent);
		}

		return checkUserInputResponse;
	}

	public void checkUserInputAsync(final long userId, final String username, final String password, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				checkUserInput(userId, username, password, language);
			}
		});
	}

	/**
	 * Performs a user sign-up and, on success, automatically signs in the new user.
	 *
	 * @param userId
	 *            The user ID of the user to sign up
	 * @param authenticationCode
	 *            The authorization code for the sign-up
	 * @param identityProvider
	 *            {@link IdentityProvider}-based (source/identity) provider and access credential included
	 * @param username
	 *            The username of the new user
	 * @param location
	 *            The current Android device location
	 * @param currentlyAutoCompletedCountryIso
	 *            The ISO of the current country as inferred by the Android device's location. Can be NULL.
	 * @param newsletterChecked
	 *            WHETHER the user has actively chose to receive the newsletter
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The newly signed up User. If things went BAD, a NULL will be returned
	 */
	public User signUp(long userId, String authenticationCode, IdentityProvider identityProvider, String username, Location location, String currentlyAutoCompletedCountryIso, boolean newsletterChecked, Language language) {
		// The newly signed up user, automatically signed in
		User newUser = null;

		// Get a NetworkManager reference and execute the SignUpRequest
		NetworkManager networkManager = NetworkManager.getInstance();
		SignUpRequest signUpRequest = new SignUpRequest(mApplicationContext, language);
		signUpRequest.setUserId(userId);
		signUpRequest.setCode(authenticationCode);
		signUpRequest.setUsername(username);
		signUpRequest.setProvider(identityProvider);
		signUpRequest.setLocation(location);
		signUpRequest.setCountryIso(currentlyAutoCompletedCountryIso);
		signUpRequest.setNewsletterChecked(newsletterChecked);
		SignUpResponse signUpResponse = networkManager.execute(signUpRequest);
		if (!checkResponse(signUpResponse)) {
			// Sign up requires abort here, on error
			EventBus.getDefault().post(new SignUpFailedEvent(userId, getErrorMessage(signUpResponse), getErrorCode(signUpResponse)));

			// newUser is still null here.
			return newUser;
		}

		// Sign up succeeded. Get the user data
		GetUserDataRequest getUserDataRequest = new GetUserDataRequest(mApplicationContext, language);
		GetUserDataResponse getUserDataResponse = networkManager.execute(getUserDataRequest);
		// The new user is built with the userId argument, not an id from the server response.
		if (!checkResponse(getUserDataResponse)) {
			// Get user data failed
			int errorCode = getErrorCode(getUserDataResponse);
			EventBus.getDefault().post(new SignUpFailedEvent(userId, getErrorMessage(getUserDataResponse), errorCode));
		} else {
			// Get user data succeeded. Combine the data to a new user instance
			newUser = new User(identityProvider, userId, getUserDataResponse.getUserData());

			// Explicitly set and serialize.
			setSignedInUser(newUser, true);

			// User has been created and automatically signed in. This is the ultimate notification of sign-up success
			TwLog.i(getClass(), "Signup successful and automatically signed in: " + newUser);
			EventBus.getDefault().post(new SignInSuccessfulEvent(newUser));
		}

		return newUser;
	}

	public void signUpAsync(final long userId, final String authenticationCode, final IdentityProvider identityProvider, final String username, final Location location, final String currentlyAutoCompletedCountryIso, final boolean newsletterChecked, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				signUp(userId, authenticationCode, identityProvider, username, location, currentlyAutoCompletedCountryIso, newsletterChecked, language);
			}
		});
	}

	/**
	 * Sends an e-mail to the supplied e-mail address in order to initiate the password reset process.
	 *
	 * @param email
	 *            The e-mail address to which to send the e-mail
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The {@link SendResetPasswordEmailResponse} generated by the server
	 */
	public SendResetPasswordEmailResponse sendResetPasswordEmail(final String email, final Language language) {
		// Execute the specified SendResetPasswordEmailRequest
		SendResetPasswordEmailRequest sendResetPasswordEmailRequest = new SendResetPasswordEmailRequest(email, language, mApplicationContext);
		SendResetPasswordEmailResponse sendResetPasswordEmailResponse = NetworkManager.getInstance().execute(sendResetPasswordEmailRequest);
		if (!checkResponse(sendResetPasswordEmailResponse)) {
			// Send reset password e-mail failed
			EventBus.getDefault().post(new SendResetPasswordEmailFailedEvent(getErrorMessage(sendResetPasswordEmailResponse), getErrorCode(sendResetPasswordEmailResponse)));

			return sendResetPasswordEmailResponse;
		}

		// Sending the e-mail went through
		TwLog.i(getClass(), "Signup email was sent to: " + email);
		EventBus.getDefault().post(new SendResetPasswordEmailSuccessfulEvent());

		return sendResetPasswordEmailResponse;
	}

	public void sendResetPasswordEmailAsync(final String email, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				sendResetPasswordEmail(email, language);
			}
		});
	}

	/**
	 * Sends an e-mail to the supplied e-mail address in order to initiate the e-mail change process.
	 *
	 * @param email
	 *            The e-mail address to which to send the e-mail
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The {@link SendEmailChangeEmailResponse} generated by the server
	 */
	public SendEmailChangeEmailResponse sendEmailChangeEmail(final String email, final Language language) {
		// Execute the specified SendEmailChangeEmailRequest
		SendEmailChangeEmailRequest sendEmailChangeEmailRequest = new SendEmailChangeEmailRequest(email, language, mApplicationContext);
		SendEmailChangeEmailResponse sendEmailChangeEmailResponse = NetworkManager.getInstance().execute(sendEmailChangeEmailRequest);
		if (!checkResponse(sendEmailChangeEmailResponse)) {
			// Send e-mail change e-mail failed
			EventBus.getDefault().post(new SendEmailChangeEmailFailedEvent(getErrorMessage(sendEmailChangeEmailResponse), getErrorCode(sendEmailChangeEmailResponse)));

			return sendEmailChangeEmailResponse;
		}

		// Sending the e-mail went through
		TwLog.i(getClass(), "Email change email was sent to: " + email);
		EventBus.getDefault().post(new SendEmailChangeEmailSuccessfulEvent());

		return sendEmailChangeEmailResponse;
	}

	public void sendEmailChangeEmailAsync(final String email, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				sendEmailChangeEmail(email, language);
			}
		});
	}

	/**
	 * Resets the password of the user with the supplied user ID using an authorization code.
	 *
	 * @param userId
	 *            The user ID for whom the password is to be reset
	 * @param authenticationCode
	 *            The authorization code for the password reset
	 * @param password
	 *            The new password
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The {@link UpdateUserDataResponse} generated by the server
	 */
	public UpdateUserDataResponse resetPassword(final long userId, final String authenticationCode, final String password, final Language language) {
		// Get a NetworkManager reference and execute the UpdateUserDataRequest
		NetworkManager networkManager = NetworkManager.getInstance();
		UpdateUserDataRequest updateUserDataRequest = new UpdateUserDataRequest(mApplicationContext, language);
		updateUserDataRequest.setUserId(userId);
		updateUserDataRequest.setCode(authenticationCode);
		updateUserDataRequest.setPassword(password);
		UpdateUserDataResponse updateUserDataResponse = networkManager.execute(updateUserDataRequest);
		if (!checkResponse(updateUserDataResponse)) {
			// Resetting the password failed
			EventBus.getDefault().post(new ResetPasswordFailedEvent(userId, getErrorMessage(updateUserDataResponse), getErrorCode(updateUserDataResponse)));

			return updateUserDataResponse;
		}

		// The password has been successfully reset
		TwLog.i(getClass(), "User with ID " + userId + " successfully reset their password.");
		EventBus.getDefault().post(new ResetPasswordSuccessfulEvent());

		return updateUserDataResponse;
	}

	public void resetPasswordAsync(final long userId, final String authenticationCode, final String password, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				resetPassword(userId, authenticationCode, password, language);
			}
		});
	}

	/**
	 * Calls the Garsavex Server to update the locally held user data.
	 *
	 * Note: NULL is returned when no user was signed in as of the time of invocation or the refresh failed.
	 *
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The refreshed signed in User, or NULL
	 */
	public User refreshUserData(Language language) {
		// Grab a User to which to link the refreshed data. Abort if not available and fire appropriate event.
		User signedInUser = getSignedInUser();
		if (signedInUser == null) {
			TwLog.e(getClass(), "User not signed in!");
			EventBus.getDefault().post(new RefreshUserDataFailedEvent(getErrorMessage(null), getErrorCode(null)));
			return null;
		}

		// Execute the specified GetUserDataRequest
		User newUser = null;
		GetUserDataRequest getUserDataRequest = new GetUserDataRequest(mApplicationContext, language);
		GetUserDataResponse getUserDataResponse = NetworkManager.getInstance().execute(getUserDataRequest);
		// The refreshed user keeps the signed-in user's id and identity provider and takes the new
		// user data.
		if (!checkResponse(getUserDataResponse)) {
			// User data could not be refreshed
			EventBus.getDefault().post(new RefreshUserDataFailedEvent(getErrorMessage(getUserDataResponse), getErrorCode(getUserDataResponse)));
		} else {
			// User data was refreshed
			newUser = new User(signedInUser, getUserDataResponse.getUserData());

			// Explicitly update and save the local user data
			setSignedInUser(newUser, true);

			// Local user data updated top-to bottom
			TwLog.i(getClass(), "Refreshed user data for: " + newUser);
			EventBus.getDefault().post(new RefreshUserDataSuccessfulEvent(newUser));
		}

		return newUser;
	}

	public void refreshUserDataAsync(final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				refreshUserData(language);
			}
		});
	}

	/**
	 * Calls the Garsavex Server to update the locally held user device data.
	 *
	 * Note: NULL is returned when no user was signed in as of the time of invocation or the refresh failed.
	 *
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The signed in User with the refreshed device list, or NULL
	 */
	public User refreshDeviceList(Language language) {
		User newUser = null;

		// Grab a User to which to link the refreshed data. Abort if not available and fire appropriate event.
		User signedInUser = getSignedInUser();
		if (signedInUser == null) {
			TwLog.e(getClass(), "User not signed in!");
			EventBus.getDefault().post(new RefreshDeviceListFailedEvent(getErrorMessage(null), getErrorCode(null)));
		} else {
			// Execute the specified GetUserDevicesRequest
			GetUserDevicesRequest getUserDevicesRequest = new GetUserDevicesRequest(mApplicationContext, language);
			GetUserDevicesResponse getUserDevicesResponse = NetworkManager.getInstance().execute(getUserDevicesRequest);
			// Only the device list and active device limit are replaced; the id stays the same.
			if (!checkResponse(getUserDevicesResponse)) {
				// User device data could not be refreshed
				EventBus.getDefault().post(new RefreshDeviceListFailedEvent(getErrorMessage(getUserDevicesResponse), getErrorCode(getUserDevicesResponse)));
			} else {
				// User device data was refreshed
				newUser = new User(signedInUser, getUserDevicesResponse.getDevices(), getUserDevicesResponse.getActiveDeviceLimit());

				// Explicitly update and save the local user data
				setSignedInUser(newUser, true);

				// Local user's device list updated top-to bottom
				TwLog.i(getClass(), "Refreshed device list for: " + newUser);
				EventBus.getDefault().post(new RefreshDeviceListSuccessfulEvent(newUser));
			}
		}

		return newUser;
	}

	public void refreshDeviceListAsync(final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				refreshDeviceList(language);
			}
		});
	}

	/**
	 * Deactivates a specific device of the user with the supplied user ID using an authorization code.
	 *
	 * @param userId
	 *            The user ID identifying the user of whom to deactivate a device
	 * @param authenticationCode
	 *            The authorization code
	 * @param device
	 *            The {@link UserDevice} instance to be deactivated
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The {@link DeactivateDeviceResponse} generated by the server
	 */
	public DeactivateDeviceResponse deactivateDevice(final long userId, final String authenticationCode, final UserDevice device, final Language language) {
		// Execute the specified DeactivateDeviceRequest
		NetworkManager networkManager = NetworkManager.getInstance();
		DeactivateDeviceRequest deactivateDeviceRequest = new DeactivateDeviceRequest(userId, authenticationCode, device, mApplicationContext, language);
		DeactivateDeviceResponse deactivateDeviceResponse = networkManager.execute(deactivateDeviceRequest);
		if (!checkResponse(deactivateDeviceResponse)) {
			// Deactivating the device failed
			EventBus.getDefault().post(new DeactivateDeviceFailedEvent(getErrorMessage(deactivateDeviceResponse), getErrorCode(deactivateDeviceResponse)));

			return deactivateDeviceResponse;
		}

		// The device has been successfully deactivated
		TwLog.i(getClass(), "User with ID " + userId + " deactivated " + device + ".");
		EventBus.getDefault().post(new DeactivateDeviceSuccessfulEvent());

		return deactivateDeviceResponse;
	}

	public void deactivateDeviceAsync(final long userId, final String authenticationCode, final UserDevice device, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				deactivateDevice(userId, authenticationCode, device, language);
			}
		});
	}

	/**
	 * Calls the Garsavex Server to sync the supplied UserData to the signed in user.
	 *
	 * Note: NULL is returned when no user was signed in as of the time of invocation or the update failed.
	 *
	 * @param updatedUserData
	 *            The UserData to update the user with
	 * @param updateUserDataRequest
	 *            The request to execute
	 * @param requestCode
	 *            The code passed back in the resulting events
	 *
	 * @return The updated User, or NULL
	 */
	public User updateUserData(final UserData updatedUserData, final UpdateUserDataRequest updateUserDataRequest, final String requestCode) {
		// Grab a User to which to link the refreshed data. Abort if not available and fire appropriate event.
		User locallySignedInUser = getSignedInUser();

		if (locallySignedInUser == null) {
			EventBus.getDefault().post(new UpdateUserDataFailedEvent(updatedUserData, requestCode, getErrorMessage(null), getErrorCode(null)));

			return null;
		}

		// Execute the specified UpdateUserDataRequest
		User newUser = null;
		UpdateUserDataResponse updateUserDataResponse = NetworkManager.getInstance().execute(updateUserDataRequest);
		// On success the local user is rebuilt from the caller's updatedUserData, not from data in
		// the server response.
		if (!checkResponse(updateUserDataResponse)) {
			// Local user data could not be updated
			EventBus.getDefault().post(new UpdateUserDataFailedEvent(updatedUserData, requestCode, getErrorMessage(updateUserDataResponse), getErrorCode(updateUserDataResponse)));
		} else {
			// Local User was updated server-side
			newUser = new User(locallySignedInUser, updatedUserData);

			// Explicitly overwrite the user manually, as the user already exists (update)
			setSignedInUser(newUser, true);

			// Local user data updated top-to bottom
			TwLog.i(getClass(), "Updated user data for: " + newUser);
			EventBus.getDefault().post(new UpdateUserDataSuccessfulEvent(newUser, requestCode));
		}

		return newUser;
	}

	public void updateUserDataAsync(final UserData updatedUserData, final UpdateUserDataRequest updateUserDataRequest, final String requestCode) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				updateUserData(updatedUserData, updateUserDataRequest, requestCode);
			}
		});
	}

	/**
	 * Sets a password on the current {@link User}. The updated user then uses the Garsavex identity.
	 *
	 * @param password
	 *            The password to set
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The {@link UpdateUserDataResponse}
	 */
	public UpdateUserDataResponse setPassword(final String password, final Language language) {
		UpdateUserDataResponse updateUserDataResponse = null;

		// Get the current user. If there is not current user, fail
		User locallySignedInUser = getSignedInUser();
		if (locallySignedInUser == null) {
			EventBus.getDefault().post(new SetPasswordFailedEvent(getErrorMessage(null), getErrorCode(null)));

			return null;
		}

		// Current user exists, initialize a set password request
		UpdateUserDataRequest updateUserDataRequest = new UpdateUserDataRequest(mApplicationContext, language);
		updateUserDataRequest.setPassword(password);
		updateUserDataResponse = NetworkManager.getInstance().execute(updateUserDataRequest);

		if (!checkResponse(updateUserDataResponse)) {
			// Setting the password failed
			EventBus.getDefault().post(new SetPasswordFailedEvent(getErrorMessage(updateUserDataResponse), getErrorCode(updateUserDataResponse)));
		} else {
			// Password successfully set. Update the locally stored user data
			GarsavexIdentityProvider updatedIdentityProvider = new GarsavexIdentityProvider(password);
			// After a successful password change the user switches to a GarsavexIdentityProvider
			// holding the new password, so later silent sign-ins use it. The id is unchanged, so
			// OnUserChangedTask does not run.
			UserData updatedUserData = new UserData.Builder(locallySignedInUser.getUserData()).setHasPassword(true).build();
			User updatedUser = new User(updatedIdentityProvider, locallySignedInUser.getId(), updatedUserData);

			// Explicitly overwrite the user manually, as the user already exists.
			setSignedInUser(updatedUser, true);

			// Local user password updated, top-to-bottom
			TwLog.i(getClass(), "Successfully set password for: " + updatedUser);
			EventBus.getDefault().post(new SetPasswordSuccessfulEvent(updatedUser));
		}

		return updateUserDataResponse;
	}

	public void setPasswordAsync(final String password, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				setPassword(password, language);
			}
		});
	}

	/**
	 * Tries to change the local {@link User}'s password by supplying an old and a new password.
	 *
	 * @param oldPassword
	 *            The previous (former) password which must match the original password of the user
	 * @param newPassword
	 *            The new password to which the user wants to change their old password
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The {@link UpdateUserDataResponse}
	 */
	public UpdateUserDataResponse changePassword(final String oldPassword, final String newPassword, final Language language) {
		UpdateUserDataResponse updateUserDataResponse = null;

		// Get the current user. If there is not current user, fail
		User locallySignedInUser = getSignedInUser();
		if (locallySignedInUser == null) {
			EventBus.getDefault().post(new ChangePasswordFailedEvent(getErrorMessage(null), getErrorCode(null)));

			return null;
		}

		// Current user exists, initialize a change password request
		UpdateUserDataRequest updateUserDataRequest = new UpdateUserDataRequest(mApplicationContext, language);
		updateUserDataRequest.setOldPassword(oldPassword);
		updateUserDataRequest.setPassword(newPassword);
		updateUserDataResponse = NetworkManager.getInstance().execute(updateUserDataRequest);

		if (!checkResponse(updateUserDataResponse)) {
			// Password change failed
			EventBus.getDefault().post(new ChangePasswordFailedEvent(getErrorMessage(updateUserDataResponse), getErrorCode(updateUserDataResponse)));
		} else {
			// Password successfully changed. Update the locally stored user data
			GarsavexIdentityProvider updatedIdentityProvider = new GarsavexIdentityProvider(newPassword);
			UserData updatedUserData = new UserData.Builder(locallySignedInUser.getUserData()).setHasPassword(true).build();
			User updatedUser = new User(updatedIdentityProvider, locallySignedInUser.getId(), updatedUserData);

			// Explicitly overwrite the user manually, as the user already exists.
			setSignedInUser(updatedUser, true);

			// Local user password updated, top-to-bottom
			TwLog.i(getClass(), "Successfully changed password for: " + updatedUser);
			EventBus.getDefault().post(new ChangePasswordSuccessfulEvent(updatedUser));
		}

		return updateUserDataResponse;
	}

	public void changePasswordAsync(final String oldPassword, final String newPassword, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				changePassword(oldPassword, newPassword, language);
			}
		});
	}

	/**
	 * Tries to change the local {@link User}'s password by supplying an old and a new password.
	 *
	 * @param oldPassword
	 *            The previous (former) password which must match the original password of the user
	 * @param newPassword
	 *            The new password to which the user wants to change their old password
	 * @param language
	 *            The Language to use on user feedback
	 *
	 * @return The {@link UpdateUserDataResponse}
	 */
	public UpdateUserDataResponse send(final String oldPassword, final String newPassword, final Language language) {
		// Same requests, events and local update as changePassword.
		UpdateUserDataResponse updateUserDataResponse = null;

		// Get the current user. If there is not current user, fail
		User locallySignedInUser = getSignedInUser();
		if (locallySignedInUser == null) {
			EventBus.getDefault().post(new ChangePasswordFailedEvent(getErrorMessage(null), getErrorCode(null)));

			return null;
		}

		// Current user exists, initialize a change password request
		UpdateUserDataRequest updateUserDataRequest = new UpdateUserDataRequest(mApplicationContext, language);
		updateUserDataRequest.setOldPassword(oldPassword);
		updateUserDataRequest.setPassword(newPassword);
		updateUserDataResponse = NetworkManager.getInstance().execute(updateUserDataRequest);

		if (!checkResponse(updateUserDataResponse)) {
			// Password change failed
			EventBus.getDefault().post(new ChangePasswordFailedEvent(getErrorMessage(updateUserDataResponse), getErrorCode(updateUserDataResponse)));
		} else {
			// Password successfully changed. Update the locally stored user data
			GarsavexIdentityProvider updatedIdentityProvider = new GarsavexIdentityProvider(newPassword);
			UserData updatedUserData = new UserData.Builder(locallySignedInUser.getUserData()).setHasPassword(true).build();
			User updatedUser = new User(updatedIdentityProvider, locallySignedInUser.getId(), updatedUserData);

			// Explicitly overwrite the user manually, as the user already exists.
			setSignedInUser(updatedUser, true);

			// Local user password updated, top-to-bottom
			TwLog.i(getClass(), "Successfully changed password for: " + updatedUser);
			EventBus.getDefault().post(new ChangePasswordSuccessfulEvent(updatedUser));
		}

		return updateUserDataResponse;
	}


	//
	// Session Extension
	//

	/**
	 * Performs a silent sign in in order to extend the user's session if the user is signed in locally. If the user is
	 * not signed in locally or there is no network connectivity, nothing is done.
	 *
	 * Unless forced, the session is only checked if the session check holdoff time since the last session check has
	 * passed (see: {@link ServerConfig#getSessionCheckHoldoffSeconds()}), and a silent sign in is only performed if
	 * the server reports the session as invalid.
	 *
	 * @param force
	 *            WHETHER or not to force silent sign in, ignoring the session check
	 * @param isInForeground
	 *            WHETHER or not the session extension is running in the foreground
	 * @param isOnline
	 *            WHETHER or not the current Android device has network connectivity
	 * @param language
	 *            The Language to use on user feedback
	 */
	public synchronized void extendSession(final boolean force, final boolean isInForeground, final boolean isOnline, final Language language) {
		// Grab the signed in user
		final User user = getSignedInUser();
		// This method holds the instance lock for its whole run, including the CheckSession
		// network request. Other threads calling synchronized methods such as getSignedInUser wait
		// until it returns.
		if (user == null) {
			// User is not locally signed in
			TwLog.i(getClass(), "No User locally signed in. Skipping session extension.");
			return;
		}
		// User is locally signed in
		if (!isOnline) {
			// User has no network connectivity
			TwLog.i(getClass(), "No active network connection found. Skipping session extension.");
			return;
		}

		// Time of this session check
		long currentTime = System.currentTimeMillis();

		// Check whether we need to check the session state. This check holds off a certain amount of time
		ServerConfig serverConfig = AppState.getInstance().getServerConfig();
		NetworkManager networkManager = NetworkManager.getInstance();
		// A forced call skips both the holdoff and the CheckSession request and goes straight to
		// silent sign-in. Its last-checked time is stored later, in
		// completePendingIdentityProviderSilentSignIn, and only after the SignIn request returns
		// HTTP OK.
		if (!force) {
			// A non-forced check is skipped entirely when there is no server config or the holdoff
			// is zero or negative. Elapsed time is truncated to whole seconds before comparing.
			// With a 300 s holdoff, a check 300.9 s after the last one counts as 300 and is still
			// skipped; 301.0 s proceeds. With the stored time at its default of 0, the first check
			// always runs.
			if ((serverConfig == null)
					|| (serverConfig.getSessionCheckHoldoffSeconds() <= 0L)
					|| (TimeUnit.SECONDS.convert(currentTime - getLastCheckedSessionTime(), TimeUnit.MILLISECONDS) <= serverConfig.getSessionCheckHoldoffSeconds())) {
				// Session check skipped
				TwLog.i(getClass(), "Too soon since last session check. Skipping session extension.");
				return;
			}

			// Check the session on the server, abort if httpStatus isn't OK
			CheckSessionRequest checkSessionRequest = new CheckSessionRequest(mApplicationContext, language);
			// The last-checked time is updated only after an HTTP-OK response, whatever the API
			// code. A failed request therefore lets the next call try again at once. Only API code
			// 1001 leads on to a silent sign-in; any other code ends here as an extended session.
			CheckSessionResponse checkSessionResponse = networkManager.execute(checkSessionRequest);
			if ((checkSessionResponse == null) || !checkSessionResponse.isHttpStatusOk()) {
				TwLog.i(getClass(), "Received invalid response from CheckSessionRequest. Skipping session extension.");
				return;
			}

			// Check session request successful, update last session check time
			setLastCheckedSessionTime(currentTime);

			// If the session is invalid (API code 1001), proceed with silent sign in. Otherwise, return.
			if (checkSessionResponse.getApiResponseCode() != 1001) {
				TwLog.i(getClass(), "Successfully silently extended the session.");
				return;
			}
		}

		// Set the pending sign-in and finally trigger the identity provider authentication
		setPendingIdentityProviderSilentSignIn(new PendingIdentityProviderSilentSignIn(force, isInForeground, currentTime, language));

		// Register and trigger silent authentication with the user's primary identity provider
		EventBus eventBus = EventBus.getDefault();
		// greenrobot EventBus throws when the same subscriber registers twice, hence the check.
		// Registration must happen before the authenticator is started so that its success or
		// failure event reaches the handlers below.
		if (!eventBus.isRegistered(this)) {
			eventBus.register(this);
		}
		// The pending sign-in is stored before this post, so the event handlers always find it.
		// The authenticator is started on the main looper, using the user captured at the start of
		// this call.
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// The authenticator comes from the user captured when extendSession started, even
				// if the signed-in user changes before this runs.
				user.getIdentityProvider().newAuthenticator().authenticateForSignInSilently(mApplicationContext);
			}
		});
	}

	public void extendSessionAsync(final boolean force, final boolean isInForeground, final boolean isOnline, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				extendSession(force, isInForeground, isOnline, language);
			}
		});
	}

	/**
	 * greenrobot EventBus runs onEventMainThread on the main thread. The pending request is read
	 * and cleared here, but completing it issues a network request, so that part moves to a
	 * background thread.
	 */
	public void onEventMainThread(AuthenticationSuccessfulEvent authenticationSuccessfulEvent) {
		EventBus authenticatorEventBus = EventBus.getDefault();
		if (authenticatorEventBus.isRegistered(this)) {
			// Unregister from the EventBus as a silent sign-in was requested
			authenticatorEventBus.unregister(this);
		}

		// Complete the pending sign-in with the authenticated identity provider
		PendingIdentityProviderSilentSignIn pendingIdentityProviderSilentSignIn = mPendingIdentityProviderSilentSignIn;
		// Clearing the field before completing means a second authentication event hands null to
		// completePendingIdentityProviderSilentSignIn, which then only logs and returns.
		setPendingIdentityProviderSilentSignIn(null);

		completePendingIdentityProviderSilentSignInAsync(pendingIdentityProviderSilentSignIn, authenticationSuccessfulEvent.getProvider());
	}

	public void onEventMainThread(AuthenticationFailedEvent authenticationFailedEvent) {
		EventBus authenticatorEventBus = EventBus.getDefault();
		if (authenticatorEventBus.isRegistered(this)) {
			// Unregister from the EventBus as a silent sign-in was requested
			authenticatorEventBus.unregister(this);
		}

		// Authentication failed: complete the pending sign-in with the user's stored identity provider
		PendingIdentityProviderSilentSignIn pendingIdentityProviderSilentSignIn = mPendingIdentityProviderSilentSignIn;
		setPendingIdentityProviderSilentSignIn(null);

		// Passing null makes the completion fall back to the identity provider stored with the
		// user.
		completePendingIdentityProviderSilentSignInAsync(pendingIdentityProviderSilentSignIn, null);
	}

	private synchronized void setPendingIdentityProviderSilentSignIn(PendingIdentityProviderSilentSignIn pendingIdentityProviderSilentSignIn) {
		mPendingIdentityProviderSilentSignIn = pendingIdentityProviderSilentSignIn;
	}

	/**
	 * Unregisters before any other check, so no further Authenticator events are received even
	 * when called directly. Like extendSession, this method holds the instance lock during its
	 * SignIn network request.
	 */
	public synchronized void completePendingIdentityProviderSilentSignIn(final PendingIdentityProviderSilentSignIn pendingIdentityProviderSilentSignIn, final IdentityProvider identityProvider) {
		EventBus eventBus = EventBus.getDefault();

		// Make sure no further Authenticator callbacks are received
		eventBus.unregister(this);

		// Exit if there is no pending sign-in
		if (pendingIdentityProviderSilentSignIn == null) {
			TwLog.e(getClass(), "Pending sign-in is null! Skipping session extension.");
			return;
		}

		// If there is no user locally signed in, exit
		User user = getSignedInUser();
		if (user == null) {
			TwLog.i(getClass(), "No User locally signed in. Skipping session extension.");
			return;
		}

		// Use the supplied identity provider or fall back to the user's own identity provider
		IdentityProvider identityProviderWithData = (identityProvider == null
				? user.getIdentityProvider()
				: identityProvider);

		// Execute the specified SignInRequest
		SignInRequest signInRequest = new SignInRequest(
				identityProviderWithData,
				user.getEmail(),
				null,
				null,
				false,
				pendingIdentityProviderSilentSignIn.getLanguage(),
				mApplicationContext);
		// This sign-in is non-interactive and carries no location or country. Only the stored
		// e-mail and the pending request's language are sent.
		SignInResponse signInResponse = NetworkManager.getInstance().execute(signInRequest);

		// A missing or non-HTTP-OK response keeps the user signed in locally; only the failed
		// attempt is logged. The user is signed out below only when the server answers HTTP OK but
		// with a non-OK API status.
		if ((signInResponse == null) || !signInResponse.isHttpStatusOk()) {
			TwLog.i(getClass(), "Received invalid response from SignInRequest. Skipping session extension.");
			AnalyticsManager.getInstance().logSignInAttempted(
					user.getIdentityProvider(),
					false,
					false,
					getErrorCode(signInResponse));

			return;
		}

		// Update the last checked session time if force was originally requested (after the potential async wait)
		if (pendingIdentityProviderSilentSignIn.isForceSign()) {
			setLastCheckedSessionTime(pendingIdentityProviderSilentSignIn.getNewLastCheckedSessionTime());
		}

		// The rebuilt user keeps the same id and user data but takes the identity provider that
		// just authenticated. Because the id is unchanged, OnUserChangedTask does not run.
		if (signInResponse.isApiStatusOK()) {
			// Silent sign in was successful
			User silentlySignedInUser = new User(identityProviderWithData, user.getId(), user.getUserData());

			// Explicitly overwrite the user manually, as the user already exists.
			setSignedInUser(silentlySignedInUser, true);

			// User's session was successfully extended
			TwLog.i(getClass(), "Successfully silently signed in: " + silentlySignedInUser);
		} else {
			// Silent sign in failed. Notify the user that their session is no longer valid.
			AnalyticsManager.getInstance().logSignInAttempted(
					user.getIdentityProvider(),
					false,
					false,
					getErrorCode(signInResponse));

			// Sign out the user locally
			setSignedInUser(null, true);
			// The user was captured before signing out, so the prompt can still use its id, e-mail
			// and identity provider.
			TwLog.i(getClass(), "Session was invalidated by the server and requires user action.");

			// The current session is invalid. Prompt the user.
			showSilentSignInFailedPrompt(signInResponse, user, pendingIdentityProviderSilentSignIn.isInForeground());
		}
	}

	private void completePendingIdentityProviderSilentSignInAsync(final PendingIdentityProviderSilentSignIn pendingIdentityProviderSilentSignIn, final IdentityProvider identityProvider) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				completePendingIdentityProviderSilentSignIn(pendingIdentityProviderSilentSignIn, identityProvider);
			}
		});
	}

	private synchronized void showSilentSignInFailedPrompt(SignInResponse signInResponse, User user, boolean isInForeground) {
		Intent signInFailedIntent;
		int apiResponseCode = signInResponse.getApiResponseCode();

		// Only codes 1005 and 1009 produce a prompt. For any other code the user has already been
		// signed out and sees nothing. The 1009 intent also carries the device list, device limit
		// and code from the SignIn response.
		switch (apiResponseCode) {
			case 1005: {
				signInFailedIntent = SilentSignInFailedActivity.newIntent(apiResponseCode, mApplicationContext);
				break;
			}
			case 1009: {
				signInFailedIntent = SilentSignInFailedActivity.newIntent(
						apiResponseCode,
						user.getId(),
						signInResponse.getCode(),
						user.getIdentityProvider(),
						user.getEmail(),
						signInResponse.getDevices(),
						signInResponse.getActiveDeviceLimit(),
						mApplicationContext);
				break;
			}
			default: {
				TwLog.w(getClass(), "Unhandled ApiResponseCode: " + signInResponse.getApiResponseCode() + ". Don't know how to prompt.");
				return;
			}
		}

		// Launch in a new task, excluded from the recent apps
		signInFailedIntent.setFlags(signInFailedIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// The intent is launched from the application context, outside any Activity, so Android
		// requires FLAG_ACTIVITY_NEW_TASK, which is set just above. In the foreground the activity
		// starts after SILENT_SIGN_IN_FAILED_PROMPT_DELAY, in milliseconds.
		if (isInForeground) {
			// Give the app a little time for actually signing out
			final Intent intent = signInFailedIntent;
			mMainThreadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mApplicationContext.startActivity(intent);
				}
			}, SILENT_SIGN_IN_FAILED_PROMPT_DELAY);
		} else {
			// Prompt in notification
			int notificationId = (int)System.currentTimeMillis();
			// The cast keeps only the low 32 bits of the millisecond clock, so the id can be
			// negative. Prompts created in different milliseconds get different ids and do not
			// replace each other.
			String contentText = mApplicationContext.getString(R.string.account_automatic_sign_in_error);
			// PendingIntent matching ignores extras. With request code 0 and FLAG_CANCEL_CURRENT,
			// an earlier prompt's content intent for the same activity is cancelled, and only the
			// newest notification opens it.
			PendingIntent intent = PendingIntent.getActivity(mApplicationContext, 0, signInFailedIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mApplicationContext)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_notification)
					.setContentText(contentText)
					.setContentTitle(mApplicationContext.getString(R.string.signed_out_account_fragment_action_sign_in))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
					.setContentIntent(intent)
					.setColor(ContextCompat.getColor(mApplicationContext, R.color.color_primary));

			TwNotificationManager.show(notificationBuilder, notificationId, ChannelTemplate.MY_ACCOUNT.build(mApplicationContext), mApplicationContext);
		}
	}

	/**
	 * Invalidates the local session and clears the UserAccountManager preferences.
	 *
	 * @return WHETHER or not invalidating the local session failed
	 */
	@SuppressLint("CommitPrefEdits")
	public boolean clearData() {
		// Clears every stored value: key material, last signed-in id and last-checked session
		// time. The ciphers in memory keep the old key until the next process start, when
		// initializeEncryption generates new material. With the session time reset to 0, the next
		// non-forced extendSession checks at once. commit() is synchronous, hence the lint
		// suppression.
		boolean sessionInvalidationFailed = !invalidateSession();
		mUserAccountManagerSharedPreferences.edit().clear().commit();
		// Inverted sense: true means invalidation failed.
		return sessionInvalidationFailed;
	}

	public void clearDataAsync() {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				clearData();
			}
		});
	}


	//
	// Settings
	//

	private void setLastCheckedSessionTime(final long lastCheckedSessionTime) {
		mUserAccountManagerSharedPreferences.edit()
				.putLong(LAST_CHECKED_SESSION_TIME, lastCheckedSessionTime)
				.apply();
	}

	/**
	 * 0 when no check has been stored, so elapsed time is measured from the epoch.
	 */
	private long getLastCheckedSessionTime() {
		return mUserAccountManagerSharedPreferences.getLong(LAST_CHECKED_SESSION_TIME, 0L);
	}


	//
	// Helpers
	//

	/**
	 * Retrieves whether or not a response went through well. For API response codes 1001, 1005 and 1009 the local
	 * session is invalidated.
	 *
	 * @return WHETHER or not the response was a success
	 */
	public boolean checkResponse(final APIResponse response) {
		// Side effect: codes 1001, 1005 and 1009 sign out the local user whatever request produced
		// them. This posts SignOutSuccessfulEvent before the caller posts its own failure event. A
		// null response returns false and touches nothing.
		boolean success = false;

		if (response != null) {
			switch (response.getApiResponseCode()) {
				case 1001:
				case 1005:
				case 1009: {
					// Invalidate the locally held session
					invalidateSession();
					break;
				}
			}
			success = response.isApiStatusOK();
		}

		return success;
	}

	/**
	 * Destroys the signed in user's current local session
	 *
	 * @return WHETHER or not the local session was invalidated (TRUE if no user was signed in)
	 */
	public boolean invalidateSession() {
		User signedInUser = getSignedInUser();
		if (signedInUser != null) {
			// By the time this check fails, mSignedInUser is already null, because setSignedInUser
			// clears the cache before serializing. Returns true when nobody was signed in.
			if (!setSignedInUser(null, true)) {
				EventBus.getDefault().post(new SignOutFailedEvent(getErrorMessage(null), getErrorCode(null)));
				return false;
			}
			EventBus.getDefault().post(new SignOutSuccessfulEvent(false, signedInUser.getIdentityProvider()));
		}
		return true;
	}

	/**
	 * -1 stands for "no response" in failure events.
	 */
	private static int getErrorCode(final APIResponse response) {
		return (response != null
				? response.getApiResponseCode()
				: -1);
	}

	private static String getErrorMessage(final APIResponse response) {
		return (response != null
				? response.getUserMessage()
				: null);
	}

	/**
	 * A missing response yields an empty list rather than null.
	 */
	private static List<UserDevice> getDeviceList(final SignInResponse response) {
		return (response == null
				? Collections.<UserDevice> emptyList()
				: response.getDevices());
	}

	/**
	 * 0 is the "no user" id used throughout this class.
	 */
	private static long getUserId(final SignInResponse response) {
		return (response != null)
				? response.getUserId()
				: 0L;
	}

	private static String getCode(final SignInResponse response) {
		return (response != null)
				? response.getCode()
				: null;
	}

	private static int getActiveDeviceLimit(final SignInResponse response) {
		return (response != null)
				? response.getActiveDeviceLimit()
				: 0;
	}


	//
	// Nested Classes
	//

	/**
	 * Static nested Holder class for implementing a thread-safe singleton pattern for UserAccounts.
	 */
	private static final class LazyHolder {

		/**
		 * The JVM initializes LazyHolder on the first getInstance call, and class initialization
		 * runs once under its own lock.
		 */
		private static final UserAccountManager INSTANCE = new UserAccountManager();

	}

}
