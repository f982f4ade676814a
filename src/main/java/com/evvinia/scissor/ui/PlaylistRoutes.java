/*
 * Registers the REST endpoints for playlists as a Spark route group, with paths relative to where
 * the group is mounted. Each ScissorPlaylist carries two parallel lists, its scheduled items and
 * its Wowza stream's playlist. Every route that edits items changes both at the same index, so a
 * position means the same item in each. Index checks use the stream's playlist size, and each
 * route's reply, error maps included, is serialized with the shared Gson.
 */
package com.evvinia.scissor.ui;

import com.google.gson.Gson;
import com.evvinia.common.ScissorSettings;
import com.evvinia.scissor.ScissorPlaylist;
import com.evvinia.scissor.ScissorPlaylistItem;
import com.evvinia.scissor.ScissorPlaylistManager;
import com.wowza.wms.stream.publish.Stream;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import spark.Request;
import spark.Response;
import spark.RouteGroup;
import spark.Service;

public final class PlaylistRoutes implements RouteGroup {

	public PlaylistRoutes(Service service, ScissorSettings settings, ScissorPlaylistManager playlists, Gson gson) {
		this.service = service;
		this.gson = gson;
		this.playlists = playlists;
	}

	private final Service service;
	private final ScissorPlaylistManager playlists;
	private final Gson gson;

	@Override
	public final void addRoutes() {
		service.get("", (request, response) -> {
			return playlists.getPlaylists();
		}, gson::toJson);

		service.get("/:id", (request, response) -> {
			final String id = request.params("id");
			final Optional<ScissorPlaylist> playlist = findPlaylist(id);

			if (playlist.isPresent()) {
				return playlist.get();
			}

			response.status(404);
			return ScissorSettings.singletonMap("error", "No such playlist found: " + id);
		}, gson::toJson);

		// Creates a playlist from the body and refuses an id already in use with 400, which keeps
		// ids unique for findPlaylist.
		service.post("", (request, response) -> {

			final ScissorPlaylist playlist = gson.fromJson(request.body(), ScissorPlaylist.class);
			if (findPlaylist(playlist.getId()).isPresent()) {
				response.status(400);
				return ScissorSettings.singletonMap("error", "A playlist with id " + playlist.getId() + " already exists.");
			}
			playlists.addPlaylist(playlist);
			return playlist;
		}, gson::toJson);

		service.post("/:id/items", (request, response) -> addItems(request, response), gson::toJson);

		service.post("/:id/items/:idx", (request, response) -> addItems(request, response), gson::toJson);

		// Replaces one item. The old entry is removed from the stream first, and only if the
		// stream allows it are the body parsed and the item list changed, so a refused removal
		// leaves both lists untouched.
		service.put("/:id/items/:idx", (request, response) -> {
			int idx = Integer.parseInt(request.params("idx"));
			final String id = request.params("id");
			final Optional<ScissorPlaylist> playlist = findPlaylist(id);
			if (playlist.isPresent()) {
				// With three items, idx 3 is rejected here because valid positions are 0 to 2.
				if (playlist.get().getWowzaStream().getPlaylist().size() <= idx) {
					response.status(400);
					return ScissorSettings.singletonMap("error",
							"There is no item in position " + idx + " in the playlist. It's only " +
									playlist.get().getWowzaStream().getPlaylist().size() + " items long");
				}

				final Stream stream = playlist.get().getWowzaStream();
				boolean removedFromWowza = stream.removeFromPlaylist(idx);
				if (removedFromWowza) {
					final ScissorPlaylistItem newItem = gson.fromJson(request.body(), ScissorPlaylistItem.class);
					newItem.normalize();
					playlist.get().getItems().remove(idx);
					insertItems(idx, playlist.get(), newItem);
					return ScissorSettings.singletonMap("result", true);
				}
				response.status(409);
				return ScissorSettings.pairMap("result", false, "error",
						"Error removing playlist item " + idx + ". Maybe this is currently played?");
			}

			response.status(404);
			return ScissorSettings.singletonMap("error", "A playlist with id " + id + " does not exist");
		}, gson::toJson);

		service.delete("/:id", (request, response) -> {

			final boolean removed = playlists.removePlaylist(request.params("id"));
			if (!removed) {
				response.status(404);
			}

			return ScissorSettings.singletonMap("removed", removed);
		}, gson::toJson);

		service.delete("/:id/items/:idx", (request, response) -> removeItems(request, response), gson::toJson);

		service.post("/:id/actions/next", (request, response) -> {
			final String id = request.params("id");
			final Optional<ScissorPlaylist> playlist = findPlaylist(id);

			// delta defaults to 1; a value that is not a number throws NumberFormatException,
			// which this route does not catch.
			final int delta = Integer.parseInt(Optional.ofNullable(request.queryParams("delta")).orElse("1"));

			if (playlist.isPresent()) {
				final Stream stream = playlist.get().getWowzaStream();
				stream.next(delta);
				// The stream's current index picks the matching scheduled item, which relies on
				// both lists being in the same order.
				final int idx = stream.getCurrentItem().getIndex();

				return playlist.get().getItems().get(idx);
			}

			response.status(404);
			return ScissorSettings.singletonMap("error", "A playlist with id " + id + " does not exist");
		}, gson::toJson);
	}

	/**
	 * Parses one item or an array from the body, normalizes each, checks the optional index and
	 * inserts the items there. The array check looks at the raw body, which is not trimmed first.
	 */
	private Object addItems(Request request, Response response) {
		final String id = request.params("id");

		final Optional<Integer> idx =
				Optional
						.ofNullable(request.params("idx"))
						.map(Integer::parseInt);

		final Optional<ScissorPlaylist> playlist = findPlaylist(id);
		if (playlist.isPresent()) {

			final ScissorPlaylistItem[] newItems;
			if (request.body().startsWith("[") && request.body().endsWith("]")) {
				newItems = gson.fromJson(request.body(), ScissorPlaylistItem[].class);
			} else {
				final ScissorPlaylistItem newItem = gson.fromJson(request.body(), ScissorPlaylistItem.class);
				newItems = new ScissorPlaylistItem[]{newItem};
			}

			for (final ScissorPlaylistItem newItem : newItems) {
				newItem.normalize();
			}

			final int currentItemCount = playlist.get().getWowzaStream().getPlaylist().size();

			// An index equal to the size appends: with two items, idx 2 is accepted and idx 3 gets
			// 400.
			if (idx.isPresent() && idx.get() > currentItemCount) {
				response.status(400);
				return ScissorSettings.pairMap("result", false, "error",
						"The specified index is greater than the current playlist size");
			}

			insertItems(idx.orElse(currentItemCount), playlist.get(), newItems);

			return ScissorSettings.singletonMap("result", true);
		}

		response.status(404);
		return ScissorSettings.singletonMap("error", "A playlist with id " + id + " does not exist");
	}

	/**
	 * Inserts into the item list and the stream at the same index so the two stay aligned. For
	 * example, inserting A and B at 1 into X, Y puts B in first, giving X, B, Y, and then A,
	 * giving X, A, B, Y.
	 */
	private static void insertItems(int idx, ScissorPlaylist playlist, ScissorPlaylistItem... newItems) {
		// we have to add them in reverse order since the idx is kept static as insertion happens
		for (int i = newItems.length - 1; i >= 0; i--) {
			final ScissorPlaylistItem newItem = newItems[i];
			playlist.getItems().add(idx, newItem);

			// VOD items start at their skip offset and live items pass -2 instead; either kind
			// passes -1 as the length when it should play until the end.
			if (newItem.isVod()) {
				playlist.getWowzaStream()
						.addToPlaylist(
								idx,
								newItem.getName(),
								newItem.getSkipSeconds(),
								newItem.isUntilEnd() ? -1 : newItem.getDuration());
			} else {
				playlist.getWowzaStream()
						.addToPlaylist(
								idx,
								newItem.getName(),
								-2,
								newItem.isUntilEnd() ? -1 : newItem.getDuration());
			}
		}
	}

	/**
	 * Removes count items starting at idx from both the stream and the item list, and reports how
	 * many went from each. A count of "all", in any case, means every item from idx on, and a
	 * positive number means that many.
	 */
	private Object removeItems(Request request, Response response) {
		final String id = request.params("id");

		final Integer count;
		final String countStr;

		// count is checked before the playlist is looked up, so a bad count gets 400 even for an
		// unknown playlist; a missing count reaches parseInt as null and lands in the catch.
		if ((countStr = request.queryParams("count")) == null || !countStr.equalsIgnoreCase("all")) {
			try {
				count = Integer.parseInt(request.queryParams("count"));
				if (count <= 0) {
					return badRequest("Item count must be positive", response);
				}
			} catch (NumberFormatException e) {
				return badRequest("Error parsing removal item count from query param: " + countStr, response);
			}
		} else {
			count = Integer.MAX_VALUE;
		}

		final Optional<ScissorPlaylist> playlist = findPlaylist(id);
		if (playlist.isPresent()) {
			final Stream stream = playlist.get().getWowzaStream();

			try {
				final int idx = Integer.parseInt(request.params("idx"));
				int removedItems = 0;
				int scheduledItemsRemoved = 0;
				boolean removed = true;

				// Example: five items, idx 3 and count 10 give min(10, max(2, 1)) = 2 removals
				// from the stream.
				final int playlistSize = stream.getPlaylist().size();
				// The loop is capped at the items from idx to the end, so "all" does not run
				// Integer.MAX_VALUE times; an idx past the end still makes one, failing, attempt. It
				// always removes at idx because later items shift down.
				for (int i = 0; i < Math.min(count, Math.max(playlistSize - idx, 1)); i++) {
					final boolean wowzaRemoved = stream.removeFromPlaylist(idx);
					if (wowzaRemoved) {
						removedItems++;
					}
					// removed stays true only if every stream removal succeeded.
					removed &= wowzaRemoved;
				}

				// The item list is trimmed separately and stops after count removals or at the
				// first index error, so its count can differ from the stream's.
				for (int i = 0; i < count; i++) {
					try {
						playlist.get().getItems().remove(idx);
						scheduledItemsRemoved++;
					} catch (IndexOutOfBoundsException e) {
						break;
					}
				}

				final Map<String, Object> result = new LinkedHashMap<>();
				result.put("removed", removed);
				result.put("wowzaStreamRemovedItemCount", removedItems);
				result.put("scheduledRemovedItemCount", scheduledItemsRemoved);

				return result;
			} catch (NumberFormatException e) {
				return badRequest("Error parsing item index to remove from path param: " + request.params("idx"), response);
			}
		}

		response.status(404);
		return ScissorSettings.singletonMap("error", "A playlist with id " + id + " does not exist");
	}

	/**
	 * Linear search by id that returns the first match; an id that matches nothing, or a null id,
	 * gives an empty Optional.
	 */
	private Optional<ScissorPlaylist> findPlaylist(String id) {
		return playlists.getPlaylists().stream().filter(s -> s.getId().equals(id)).findFirst();
	}

	private static Map<String, Object> badRequest(String message, Response response) {
		response.status(400);
		return ScissorSettings.singletonMap("error", message);
	}
}
