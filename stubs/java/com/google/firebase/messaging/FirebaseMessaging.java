/*
 * Stand-in for Firebase Cloud Messaging's topics (see FirebaseInstanceId): the topics subscribed
 * are remembered for the life of the process.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

	private static final FirebaseMessaging instance = new FirebaseMessaging();

	private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public void subscribeToTopic(String topic) {
		topics.add(topic);
	}

	public void unsubscribeFromTopic(String topic) {
		topics.remove(topic);
	}

	/** The topics now subscribed, for the start and tests. */
	public Set<String> getSubscribedTopics() {
		return new LinkedHashSet<String>(topics);
	}
}
