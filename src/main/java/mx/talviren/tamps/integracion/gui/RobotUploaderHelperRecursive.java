/*
 * Uploads a catalog and all its subcatalogs: prepare gathers the father catalog and, through
 * getSubCatalogs, its children into one list, then runs a fresh RobotUploaderHelper for each with
 * that catalog's path, token and encryption flag. All the work happens in prepare, so init is left
 * empty.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

import bean.Catalog;

import java.util.ArrayList;
import java.util.List;

import logic.APIServices;
import logic.Service;

public class RobotUploaderHelperRecursive extends RobotUploaderHelper {

	public RobotUploaderHelperRecursive(Communication_2 com, String directory,
			String keyresource, String disperse, boolean isCiphered,
			String destinatary, String organization, String accessToken) {
		super(com, directory, keyresource, disperse, isCiphered, destinatary, organization, accessToken);
	}

	@Override
	public void prepare() {
		Service service = new Service();
		APIServices api = new APIServices();
		uploadQueuedFiles = service.getFilesUpload(accessToken, apikey, keyresource, directory); //Father's files
		List<Catalog> catalogs = new  ArrayList<Catalog>();
		Catalog father = api.getCatalogInfo(accessToken, keyresource); //Father's Catalog
		// The loop below uses each catalog's path as its upload directory, so the father needs the
		// local directory set here.
		father.setPath(directory);
		catalogs.add(father);
		service.getSubCatalogs(catalogs, accessToken, apikey, father, directory); //Get child catalogs
		// Upload the files of every catalog, the father included
		for (Catalog c: catalogs) {
			System.out.println(c);
			RobotUploaderHelper uploader = new RobotUploaderHelper(com, c.getPath(), c.getToken(), disperse, c.isEncryption(), destinatary, organization, accessToken);
			uploader.run();
		}
	}

	@Override
	public void init() {
	}	
}
