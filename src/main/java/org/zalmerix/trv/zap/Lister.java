/*
 * Downloads the application catalogue as XML, converts it to JSON and maps it onto the theme and
 * application classes. For each theme it keeps only the applications that can run on the current
 * operating system. The resulting theme list backs every lookup by predicate, name or UUID, while
 * favourites come from Favoris and are kept separately. listApplications must run before the
 * lookups return anything, since themes starts as an empty list.
 */
package org.zalmerix.trv.zap;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringReader;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.zalmerix.trv.zap.Gui.Favoris;
import org.zalmerix.trv.zap.contrib.StringCtrl;
import org.zalmerix.trv.zap.contrib.SystemCtrl;
import org.zalmerix.trv.zap.json.Application;
import org.zalmerix.trv.zap.json.Root;
import org.zalmerix.trv.zap.json.Theme;
import org.zalmerix.trv.zap.misc.Utils;
import org.json.JSONObject;
import org.json.XML;
import org.json.XMLParserConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Lister {
	private static final Logger LOGGER = LoggerFactory.getLogger(Lister.class);
	
	// contient l'ensemble des themes et de leurs applications ( Root )
	List<Theme> themes = null;
	
	Vector applicationsName = null;
	
	//contient l'ensemble des applications favoris
	List<Application> favoris = null;
	
	Vector favorisName = null;
	
	List<Theme> themeWindows = null;

	List<Theme> themeUnix = null;

	public Lister() {
		themes          = new Vector<>();
		applicationsName= new Vector<>(); 
		favoris			= new Vector<>();
		favorisName		= new Vector<>();
	}

	public void listApplications(URL url) {
		String xmlContent = null;
		
		try {
			// themes is replaced only once parsing succeeds, so a failed download or parse keeps
			// the previous list and shows an error dialog.
			xmlContent = Utils.getAsString(url);
			LOGGER.trace(xmlContent);
			themes = parse(xmlContent);
			themeUnix = null;
			themeWindows = null;
			postTraitement();
		}catch ( Exception e) {
			LOGGER.error(e.getMessage(), e);
			JOptionPane.showMessageDialog(null,
					Messages.getString("Favoris.unableToGetAppList") + url.toString(), 
					Messages.getString("error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public static List<Theme> parse(String xmlContent) {
		JSONObject xmlJSONObj;
		// Forcing these elements to arrays keeps a lone theme or application as a one-element
		// list, so Jackson can map them to List fields.
		Set<String> liste = new HashSet<>(Arrays.asList("ThemeApplication", "Application"));
		XMLParserConfiguration config = new XMLParserConfiguration()
				.withForceList(liste);

		xmlJSONObj = XML.toJSONObject(new StringReader(xmlContent), config);
		String jsonPrettyPrintString = xmlJSONObj.toString(4);
		LOGGER.debug(jsonPrettyPrintString);

		ObjectMapper mapper = new ObjectMapper();
		// Extra XML fields are ignored; other mapping errors are rethrown unchecked and end up in
		// the dialog of listApplications.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		Root root;
		try {
			root = mapper.readValue(jsonPrettyPrintString, Root.class);
			return root.listeApplication.themeApplication;
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gestion de l'application ou non des applications en fonction du poste de travail ( windows ou linux )
	 */
	private void postTraitement() {
		themes.forEach(theme -> {
			// A theme with no applications has an empty list (see Theme), so the lookups further
			// down need no check of their own.
			if (theme.getApplications() != null) {
				// Replaces each theme's list with the applications that checkOs accepts, so after
				// loading, the themes hold only applications for this system.
				List<Application> apps = theme.getApplications().stream().filter(app -> checkOs(app)).collect(Collectors.toList());
				theme.setApplications(apps);
			}
		});
	}

	public void listFavoris() {
		// Replaces the list with what Favoris returns; refreshFavoris below returns a new list
		// without storing it here.
		favoris = Favoris.getFavoris();
	}

	public List<Theme> getAllThemes() {
		return themes;
	}

	public List<Application> getAllFavoris() {
		return favoris;
	}

	public List<Application> refreshFavoris()	{
		return Favoris.refreshFavoris();
	}

	/**
	 * Application correspondante au critere de selection du predicat
	 * @param predicate lambda predicate pour filtrer les applications par un ou plusieurs criteres
	 * @return Application
	 */
	public Application getAppliBy(Predicate<Application> predicate) {
		Optional<Application> app = themes.stream().
				flatMap(theme -> theme.getApplications().stream()).
				filter(predicate).filter(this::checkOs).findFirst();
		return app.orElse(null);
	}

	public Application getAppliByName(final String name) {
		Predicate<Application> predicate = application -> name.equals(application.getName());
		return getAppliBy(predicate);
	}

	public Application getAppliByUUID(final UUID uuid) {
		// A null UUID matches nothing, so the lookup returns null.
		Predicate<Application> predicate = application -> uuid != null && uuid.equals(application.getId());
		return getAppliBy(predicate);
	}

	private boolean isWindowsOS() {
		return StringCtrl.containsIgnoreCase(SystemCtrl.osName(), "windows");
	}

	private boolean checkOs(Application application) {
		// The Windows flag is checked first, so an application flagged for both systems is treated
		// as Windows-only; an application with neither flag passes on every system.
		if (application.isExeWin())
			return isWindowsOS();
		if (application.isExeUnix())
			return !isWindowsOS();
		return true;
	}

	public Optional<Application> getFavoriByName(String name) {
		// Unlike getAppliByName, this name match ignores case.
		return favoris.stream().filter(fav -> fav.getName().equalsIgnoreCase(name)).findFirst();
	}

	/**
	 * @param predicate lambda predicate pour filtrer les applications par un ou plusieurs criteres
	 */
	public List<Application> getApplications(Predicate<Application> predicate) {
		// No operating-system check is made here, but after listApplications has run on Windows
		// the Unix list comes back empty, and the other way round.
		return themes.stream().flatMap(theme -> theme.getApplications().stream())
				.filter(predicate).collect(Collectors.toList());
	}

	public List<Application> getApplicationsWindows() {
		Predicate<Application> isWindowsApp = Application::isExeWin;
		return getApplications(isWindowsApp);
	}

	public List<Application> getApplicationsUnix()	{
		Predicate<Application> isUnixApp = Application::isExeUnix;
		return getApplications(isUnixApp);
	}

	public List<Application> getApplicationsForMySystem()	{
		if (isWindowsOS()) {
			return getApplicationsWindows();
		}
		LOGGER.trace("System de type Unix");
		return getApplicationsUnix();
	}

	public List<Theme> getThemesForMySystem() {
		// The themes were already filtered by operating system when loaded, so the full list is
		// returned.
		return getAllThemes();
	}
}
