/*
 * Marks content items as media metadata, carrying language, label, id and selection.
 */
package com.solretra.content.model.item;

import com.solretra.core.session.MediaMetadata;

public interface ContentItem extends MediaMetadata {}
