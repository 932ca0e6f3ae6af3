/*
 * Keeps the favourite applications in a lazily created singleton, read from and written to a JSON
 * file whose path comes from Constants. The constructor loads the list only when the file exists
 * and is readable; otherwise the list starts empty. add and remove change the list in memory and
 * then rewrite the whole file through store. refreshFavoris replaces the instance, which rereads
 * the file.
 */
package org.zalmerix.trv.zap.Gui;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.zalmerix.trv.zap.Constants;
import org.zalmerix.trv.zap.json.Application;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Favoris {

	private final static Logger LOGGER = LoggerFactory.getLogger(Favoris.class);

	private static Favoris favoris;

	private final File favorisFile;

	/**
	 * Starts empty. load replaces it with the list Jackson builds, so the reference returned by
	 * getFavoris depends on which instance is current.
	 */
	private List<Application> liste = new ArrayList<>();

	private Favoris() {
		favorisFile = new File(Constants.getInstance().getFavorisFile());
		if (favorisFile.exists() && favorisFile.canRead()) {
			load();
		}
	}

	public static List<Application> getFavoris() {
		return getInstance().liste;
	}

	/**
	 * Lazy creation with no locking: the first call creates the instance and reads the file.
	 */
	public static Favoris getInstance() {
		if (favoris == null) {
			favoris = new Favoris();
		}
		return favoris;
	}

	/**
	 * Lists returned earlier by getFavoris keep their old contents; only the new instance sees the
	 * file as it is now.
	 */
	public static List<Application> refreshFavoris() {
		favoris = new Favoris();
		return favoris.liste;
	}

	private void load() {

		final ObjectMapper mapper = new ObjectMapper();
		// Properties in the file that Application does not have are skipped instead of failing the
		// read.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		try {
			liste = mapper.readValue(favorisFile, new TypeReference<List<Application>>(){});
		}
		catch (final JsonProcessingException e) {
			// Read and parse failures become an unchecked RuntimeException, so the constructor,
			// getInstance and refreshFavoris can throw it.
			throw new RuntimeException(e);
		}
		catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void store() {

		final ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		try {
			// The whole list is serialized and written over the file on every call.
			final byte[] bytes = mapper.writeValueAsBytes(liste);
			Files.write(favorisFile.toPath(), bytes);
		}
		catch (final JsonProcessingException e) {
			throw new RuntimeException(e);
		}
		catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	void add(Application appli) throws IOException {

		LOGGER.info(" ajout de " + appli.getName());

		// Without a short name, the button shows the application's name.
		if (appli.getShortName() == null)
			appli.setShortName(appli.getName());

		// The duplicate test is List.contains, which uses Application.equals. A duplicate is
		// neither added nor stored.
		if (!isPresent(appli)) {
			liste.add(appli);
			store();
		}
	}

	void remove(Application appli) throws IOException {

		LOGGER.info(" retrait de " + appli.getName());

		// Removing an entry that is absent leaves the list unchanged but still rewrites the file.
		liste.remove(appli);
		store();
	}

	private boolean isPresent(Application appli) {
		return liste.contains(appli);
	}

}
