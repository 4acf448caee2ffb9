package com.zalnovio.app.pages.aboutusinfo;

import com.zalnovio.app.pages.IController;

/**
 * The app's Info page.
 */
public interface IAboutUsInfoController extends IController {
}
