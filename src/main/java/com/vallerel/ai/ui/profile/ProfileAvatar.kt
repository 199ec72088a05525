/*
 * Shows a round profile avatar that is either a default person icon or a photo the user picked,
 * and, when editable, lets the user replace or remove that photo. A picked image is copied into
 * one file in app storage, and a file URI for it is kept both in Compose state and in shared
 * preferences, so it survives restarts. Preferences are read only when the avatar enters
 * composition. Both the pick path and the delete path update the state and the preferences
 * together, so the two stay in step.
 */
package com.vallerel.ai.ui.profile

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import com.vallerel.ai.tr
import java.io.File
import java.io.FileOutputStream

// 头像：提供默认图标 + 用户可替换（从相册选）。
private const val PROFILE_IMAGE_PREFS = "vallerel_profile_image"
/**
 * Key for the saved photo URI string; when it is missing, no custom photo is set.
 */
private const val PROFILE_IMAGE_URI = "profile_image_uri"

/**
 * Each call keeps its own remembered state, so two avatars on screen do not share a pick until
 * they re-enter composition and read preferences again.
 */
@Composable
fun ProfileAvatar(
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
    editable: Boolean = false
) {
    val context = LocalContext.current
    // Starts as null when nothing was saved; afterwards, changes reach the UI only through this
    // variable.
    var imageUri by remember {
        mutableStateOf(
            context.getSharedPreferences(PROFILE_IMAGE_PREFS, Context.MODE_PRIVATE)
                .getString(PROFILE_IMAGE_URI, null)
        )
    }
    var showMenu by remember { mutableStateOf(false) }

    // GetContent hands back null when the user cancels, and then nothing changes.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            try {
                // Every pick overwrites this same file, so only one picked photo is kept on disk.
                val target = File(context.filesDir, "profile_photo")
                // The use blocks close both streams even if copying throws. Any exception skips
                // the state and preference updates below.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(target).use { output ->
                        input.copyTo(output)
                    }
                }
                // The pick time in the query makes each pick a new value, so the avatar loads the
                // new photo although the file name stays the same.
                val savedUri = Uri.fromFile(target).buildUpon()
                    .appendQueryParameter("t", System.currentTimeMillis().toString()).build().toString()
                // State is set first so the avatar redraws at once; apply() stores the preference
                // asynchronously.
                imageUri = savedUri
                context.getSharedPreferences(PROFILE_IMAGE_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(PROFILE_IMAGE_URI, savedUri)
                    .apply()
            } catch (e: Exception) {
                // A failure is only logged, and the previous avatar stays on screen.
                Log.e("ProfileAvatar", "Failed to save profile photo", e)
            }
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Null and blank values both show the default icon.
        if (imageUri.isNullOrBlank()) {
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center
            ) {
                // The glyph is 0.55 of the avatar size; at the default 72dp that gives about
                // 39.6dp, leaving a margin inside the circle.
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.55f),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        } else {
            // Crop fills the square before the circle clip, so a non-square photo is trimmed
            // rather than letterboxed.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(Uri.parse(imageUri))
                    .build(),
                contentDescription = tr("profile_photo"),
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }
        if (editable) {
            // The 30dp badge is placed at the bottom-end of the outer Box, overlapping the
            // avatar's edge, and tapping it only opens the menu.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(30.dp)
                    .clip(CircleShape)
                    .clickable { showMenu = true },
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary,
                tonalElevation = 4.dp
            ) {
                // The 4dp padding lies inside the 16dp size, so the glyph draws in an 8dp area.
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = tr("choose_new_photo"),
                    modifier = Modifier
                        .size(16.dp)
                        .padding(4.dp)
                        .clip(RoundedCornerShape(50)),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
            // Tapping outside the menu resets showMenu through onDismissRequest.
            DropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false }
            ) {
                DropdownMenuItem(
                    text = { Text(tr("profile_photo")) },
                    onClick = {
                        showMenu = false
                        picker.launch("image/*")
                    },
                    leadingIcon = {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                )
                // Removal is offered only while a photo is set. It clears the state and the stored
                // key together, which brings back the default icon.
                if (!imageUri.isNullOrBlank()) {
                    DropdownMenuItem(
                        text = { Text(tr("delete_photo")) },
                        onClick = {
                            imageUri = null
                            context.getSharedPreferences(PROFILE_IMAGE_PREFS, Context.MODE_PRIVATE)
                                .edit()
                                .remove(PROFILE_IMAGE_URI)
                                .apply()
                            showMenu = false
                        },
                        leadingIcon = {
                            Icon(Icons.Default.Person, contentDescription = null)
                        }
                    )
                }
            }
        }
    }
}
