package com.teltevik.analytics;

import android.content.Context;
import android.content.Intent;

import com.teltevik.analytics.db.IPayloadSerializer;
import com.teltevik.analytics.db.JsonPayloadSerializer;
import com.teltevik.analytics.info.Config;
import com.teltevik.analytics.models.Alias;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.analytics.models.Identify;
import com.teltevik.analytics.models.Log;
import com.teltevik.analytics.models.Screen;
import com.teltevik.analytics.models.Timing;
import com.teltevik.analytics.models.Track;
import com.teltevik.analytics.models.Traits;
import com.teltevik.analytics.service.TeltevikAnalyticsService;
import com.teltevik.analytics.stats.AnalyticsStatistics;
import com.teltevik.data.Installation;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.Calendar;
import java.util.UUID;

/**
 * A static facade. Each call builds a payload, serializes it and passes it to
 * TeltevikAnalyticsService in an intent. initialize must run first, or the reporting methods throw
 * IllegalStateException.
 */
public class TeltevikAnalyticsReporter {

	private static boolean initialized = false;
	private static AnalyticsStatistics statistics;
	private static Context sContext;

	private static IPayloadSerializer serializer;
	private static DynamicPropertiesEvaluator dynamicPropertiesEvaluator;

	private static String sessionId;



	/**
	 * Used internally by the library to initialize the static state of the
	 * library.
	 * @param context Application context.
	 */

	public static void initialize(final Context context)
	{
		// Later calls are ignored, so the context from the first call is kept.
		if(initialized) {
			return;
		}

		sContext = context;
		statistics = new AnalyticsStatistics();

		serializer = new JsonPayloadSerializer();
		// Evaluated for every event rather than once, so each event carries the sessionId current
		// at that moment. It uses the context passed to initialize.
		dynamicPropertiesEvaluator = new DynamicPropertiesEvaluator(){
			@Override
			public com.teltevik.analytics.models.Context getGlobalDynamicProperties() {
				com.teltevik.analytics.models.Context result = new com.teltevik.analytics.models.Context();
				result.put(Config.getKey(), Config.get(context));
				result.put("sessionId", getSessionId());
				return result;
			}
		};

		// The flag is set only after every static field is assigned, so passing checkInitialized
		// means they are non-null.
		initialized = true;
		// If analytics is disabled, no id is generated and getSessionId returns null.
		startNewSession();
		requestFlush();
	}

	/**
	 * Identify lets you tie a user to their actions and record traits about
	 * them. It includes a unique User ID and any optional traits you know about
	 * them. User IDs cannot be blank or null.
	 * @param userId a unique ID for the user.
	 */
	public static void identify(String userId)
	{
		identify(userId, null, null, null);
	}

	/**
	 * Identify lets you tie a user to their actions and record traits about
	 * them. It includes a unique User ID and any optional traits you know about
	 * them. Here the User ID is this installation's id.
	 * @param traits a dictionary of traits you know about the user. Things like:
	 * email, name, friendCount, etc.
	 */
	public static void identify(Traits traits)
	{
		checkInitialized();
		identify(Installation.id(sContext), traits, null, null);
	}

	/**
	 * Identify lets you tie a user to their actions and record traits about
	 * them. It includes a unique User ID and any optional traits you know about
	 * them. User IDs cannot be blank or null.
	 * @param userId a unique ID for the user.
	 * @param traits a dictionary of traits you know about the user. Things like:
	 * email, name, friendCount, etc.
	 */
	public static void identify(String userId, Traits traits)
	{
		identify(userId, traits, null, null);
	}

	private static void identify(String userId, Traits traits, Calendar timestamp, com.teltevik.analytics.models.Context context)
	{
		checkInitialized();
		// A blank id throws before anything is enqueued or counted.
		if (userId == null || userId.length() == 0)
			throw new IllegalArgumentException("analytics-android #identify must"
					+ " be initialized with a valid user id.");
		if (context == null)
			context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
		if (traits == null)
			traits = new Traits();
		Identify event = new Identify(userId, traits, timestamp, context);
		enqueue(event);
		statistics.updateIdentifies(1.0);
	}

	/**
	 * Records an event with the given properties.
	 * @param properties a dictionary of properties describing the event.
	 */
	public static void track(EventProperties properties)
	{
		track(properties, null, null);
	}

	public static void track(EventProperties properties, Calendar timestamp) {
		track(properties, timestamp, null);
	}

	private static void track(EventProperties properties, Calendar timestamp, com.teltevik.analytics.models.Context context)
	{
		checkInitialized();
		if (context == null)
			context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
		if (properties == null)
			properties = new EventProperties();
		Track event = new Track(properties, timestamp, context);
		enqueue(event);
		statistics.updateTracks(1.0);
	}

	public static void trackLog(EventProperties properties)
	{
		trackLog(properties, null, null);
	}

	public static void trackLog(EventProperties properties, Calendar timestamp) {
		trackLog(properties, timestamp, null);
	}

	private static void trackLog(EventProperties properties, Calendar timestamp, com.teltevik.analytics.models.Context context)
	{
		checkInitialized();
		if (context == null)
			context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
		if (properties == null)
			properties = new EventProperties();
		// Log payloads are counted as tracks in the statistics.
		Log event = new Log(properties, timestamp, context);
		enqueue(event);
		statistics.updateTracks(1.0);
	}

	public static void trackError(TeltevikConfiguration.Verbosity severity, EventProperties properties) {
		trackError(severity, properties, null, null);
	}

	public static void trackError(TeltevikConfiguration.Verbosity severity, EventProperties properties, Calendar timestamp) {
		trackError(severity, properties, timestamp, null);
	}

	private static void trackError(TeltevikConfiguration.Verbosity severity, EventProperties properties, Calendar timestamp, com.teltevik.analytics.models.Context context) {
		checkInitialized();
		if (context == null)
			context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
		if (properties == null)
			properties = new EventProperties();
		// severity must be non-null, since its toString names the level. Error payloads are also
		// counted as tracks.
		com.teltevik.analytics.models.Error event = new com.teltevik.analytics.models.Error(severity.toString(), properties, timestamp, context);
		enqueue(event);
		statistics.updateTracks(1.0);
	}

	/**
	 * Screen is how you record whenever your user sees a screen in the app,
	 * giving you a bit more information than just tracking an event.
	 * @param screenName the name of the screen. Cannot be blank or null.
	 * @param properties properties you know about the screen view.
	 */
	public static void screen(String screenName, EventProperties properties)
	{
		screen(screenName, properties, null, null);
	}

	public static void screen(String screenName, EventProperties properties, Calendar timestamp) {
		screen(screenName, properties, timestamp, null);
	}

	private static void screen(String screenName, EventProperties properties,
			Calendar timestamp, com.teltevik.analytics.models.Context context)
	{
		checkInitialized();
		if (screenName == null || screenName.length() == 0)
			throw new IllegalArgumentException("analytics-android #screen"
					+ " must be initialized with a valid screen name.");
		if (context == null)
			context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
		if (properties == null)
			properties = new EventProperties();
		Screen event = new Screen(screenName, properties, timestamp, context);
		enqueue(event);
		statistics.updateScreens(1.0);
	}

	public static void timing(long interval, EventProperties properties) {
		timing(interval, properties, null, null);

	}

	public static void timing(long interval, EventProperties properties, Calendar timestamp) {
		timing(interval, properties, timestamp, null);
	}

	private static void timing(long interval, EventProperties properties, Calendar timestamp,
			com.teltevik.analytics.models.Context context) {
		checkInitialized();
		if (context == null)
			context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
		if (properties == null)
			properties = new EventProperties();
		Timing event = new Timing(interval, properties, timestamp, context);
		enqueue(event);
		statistics.updateTiming(1.0);

	}

	/**
	 * Ties a previous id of the user to a new one.
	 * @param from the current id of the user. This is usually the last
	 * id they were identified with.
	 * @param to the new id you'd like to identify the user by going forward.
	 */
	public static void alias(String from, String to)
	{
		alias(from, to, null, null);
	}

	private static void alias(String from, String to, Calendar timestamp,
			com.teltevik.analytics.models.Context context)
	{
		checkInitialized();
		if (from == null || from.length() == 0)
			throw new IllegalArgumentException("analytics-android #alias"
					+ " must be initialized with a valid from id.");
		if (to == null || to.length() == 0)
			throw new IllegalArgumentException("analytics-android #alias"
					+ " must be initialized with a valid to id.");
		// Alias has no properties, so only the context gets a default.
		if (context == null){
			context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
		}

		Alias payload = new Alias(from, to, timestamp, context);
		enqueue(payload);
		statistics.updateAlias(1.0);
	}

	/**
	 * Serialization runs on the caller's thread. The service receives only this string, under the
	 * "event" extra with the action "Enqueue".
	 */
	private static void enqueue(BasePayload payload)
	{
		String serializedPayload = serializer.serialize(payload);

		Intent intent = new Intent(sContext, TeltevikAnalyticsService.class);                   
		intent.setAction(TeltevikAnalyticsService.ACTION_ENQUEUE);		
		intent.putExtra(TeltevikAnalyticsService.SERIALIZED_EVENT_KEY, serializedPayload);
		sContext.startService(intent);	
	}

	private static void checkInitialized()
	{
		if (!initialized)
			throw new IllegalStateException("Please call Analytics.initialize"
					+ " before using the library.");
	}

	/**
	 * This does not check the initialized flag. Before initialize, sContext is still null, so it
	 * must not be called then.
	 */
	static void requestFlush(){
		Intent intent = new Intent(sContext, TeltevikAnalyticsService.class);                   
		intent.setAction(TeltevikAnalyticsService.ACTION_FLUSH);			    		
		sContext.startService(intent);	
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * statistics is null only before initialize, and in that case this throws.
	 */
	public static AnalyticsStatistics getStatistics() {
		if (statistics == null) {
			checkInitialized();
		}
		return statistics;
	}


	/**
	 * When analytics is disabled, the previous id is kept, so later events reuse it or carry null.
	 */
	public static void startNewSession() {
		if (!TeltevikPrivateConfig.getInstance().isAnalyticsDisabled()) {
			sessionId = UUID.randomUUID().toString();
		}
	}

	private static  String getSessionId() {
		return sessionId;
	}
}
