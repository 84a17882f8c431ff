/*
 * Reply carrying a single sharing entry, which is null until assigned.
 */
package com.obmemex.android.uhub.model;

public class FolderSharingResponse extends Response{

    public FolderSharingItem folderSharingItem;
}
