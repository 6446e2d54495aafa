/*
 * Marks content options as media metadata, carrying language, label, id and selection.
 */
package com.solretra.content.model.option;

import com.solretra.core.session.MediaMetadata;

public interface ContentOption extends MediaMetadata {}
