-- Stand-in for the app's content server: content of guide 1 (Vienna), English.
-- Ids: the guide's own location is 1; chapters use the app's chapter view ids (1000000xxx);
-- places are 1001-1006, the walking tour 1101. ${BASE_URL} is replaced by the server's own URL.

INSERT INTO Location (locationId, guideId, parentId, categoryId, categorySubId, score, votes, hasImage, latitude, longitude, mediaSourceType, mediaSourceAuthor, isPreviewRestrictable, path) VALUES
 (1, 1, 0, 10, 4, 1000, 0, 1, 48.2082, 16.3738, 'image', 'Garsavex', 0, '/1/'),
 (1000000101, 1, 1, 0, 0, 500, 0, 0, 0, 0, NULL, NULL, 0, '/1/1000000101/'),
 (1000000004, 1, 1, 0, 0, 400, 0, 0, 0, 0, NULL, NULL, 0, '/1/1000000004/'),
 (1000000122, 1, 1, 0, 0, 300, 0, 0, 0, 0, NULL, NULL, 0, '/1/1000000122/'),
 (1000000008, 1, 1, 0, 0, 200, 0, 0, 0, 0, NULL, NULL, 0, '/1/1000000008/'),
 (1000000007, 1, 1, 0, 0, 100, 0, 0, 0, 0, NULL, NULL, 0, '/1/1000000007/'),
 (1001, 1, 1, 1, 10, 98, 412, 1, 48.20849, 16.37314, 'image', 'Garsavex', 0, '/1/1001/'),
 (1002, 1, 1, 1, 10, 96, 388, 1, 48.18450, 16.31223, 'image', 'Garsavex', 0, '/1/1002/'),
 (1003, 1, 1, 1, 11, 90, 205, 1, 48.20380, 16.36170, 'image', 'Garsavex', 1, '/1/1003/'),
 (1004, 1, 1, 1, 11, 88, 190, 1, 48.19150, 16.38090, 'image', 'Garsavex', 1, '/1/1004/'),
 (1005, 1, 1, 3, 28, 80, 150, 1, 48.21040, 16.36550, 'image', 'Garsavex', 0, '/1/1005/'),
 (1006, 1, 1, 2, 21, 75, 96, 1, 48.20390, 16.36940, 'image', 'Garsavex', 0, '/1/1006/'),
 (1101, 1, 1, 1, 16, 85, 120, 1, 48.20500, 16.37000, 'image', 'Garsavex', 1, '/1/1101/');

INSERT INTO LocationLanguage (locationId, guideId, language, name, categorySubName, authorid, teaser, description) VALUES
 (1, 1, 'en', 'Vienna', 'City', 1, 'Imperial palaces, coffee houses and music on every corner.', '<p>Vienna, the capital of Austria, lies on the Danube at the foot of the Vienna Woods. For six centuries it was the seat of the Habsburgs, and its grand boulevards, palaces and museums still show it.</p>'),
 (1000000101, 1, 'en', 'Introduction', NULL, 1, NULL, '<h2>Welcome to Vienna</h2><p>Vienna rewards slow travellers: start the day in a coffee house, walk the Ringstrasse past the opera and the parliament, and spend an afternoon among the old masters. The historic centre is compact and the public transport network reaches everything else.</p><p>Best time to visit: April to June and September to October.</p>'),
 (1000000004, 1, 'en', 'Attractions', NULL, 1, NULL, NULL),
 (1000000122, 1, 'en', 'Tours and activities', NULL, 1, NULL, NULL),
 (1000000008, 1, 'en', 'Gastronomy', NULL, 1, NULL, NULL),
 (1000000007, 1, 'en', 'Accommodations', NULL, 1, NULL, NULL),
 (1001, 1, 'en', 'St. Stephen''s Cathedral', 'Sight', 1, 'The Gothic heart of the city with its patterned tile roof.', 'The cathedral on Stephansplatz is the city''s best-known landmark. Climb the 343 steps of the south tower for a view over the old town, or descend into the catacombs.'),
 (1002, 1, 'en', 'Schönbrunn Palace', 'Sight', 1, 'The Habsburgs'' summer residence with vast baroque gardens.', 'The palace has more than 1,400 rooms; a guided route leads through the state apartments. The gardens, the Gloriette and the zoo can fill a whole day.'),
 (1003, 1, 'en', 'Museum of Art History', 'Museum / Gallery', 1, 'Old masters under a magnificent dome.', 'One of the great picture galleries of Europe, with the largest collection of works by Bruegel. The café under the cupola is worth a visit of its own.'),
 (1004, 1, 'en', 'Belvedere', 'Museum / Gallery', 1, 'Two baroque palaces and the famous golden Kiss.', 'The Upper Belvedere holds Austrian art from the Middle Ages to the present, including the best-known paintings of Klimt. The gardens between the two palaces are free to enter.'),
 (1005, 1, 'en', 'Café Central', 'Cafe', 1, 'A classic coffee house in a vaulted palace hall.', 'Order a melange and a slice of strudel and take your time: in a Viennese coffee house nobody hurries you.'),
 (1006, 1, 'en', 'Hotel Sacher', 'Hotel', 1, 'Traditional luxury behind the opera.', 'A grand hotel with red velvet, chandeliers and its own famous chocolate cake.'),
 (1101, 1, 'en', 'Ringstrasse Walk', 'Guided tour', 1, 'A two-hour walk along the grand boulevard.', 'The walk follows the Ringstrasse from the State Opera past the Hofburg, the parliament and the city hall to the university.');

INSERT INTO CategoryLocationMapping (ancestorViewId, parentViewId, currentViewId, childViewId, guideId, language, listTypeId, count, seqOrder, iconId, commonName) VALUES
 (0, 0, 1, 1000000101, 1, 'en', 4, 0, 1, 0, 'introduction'),
 (0, 0, 1, 1000000004, 1, 'en', 1, 4, 2, 4, 'attractions'),
 (0, 0, 1, 1000000122, 1, 'en', 1, 1, 3, 122, 'tours_and_activities'),
 (0, 0, 1, 1000000008, 1, 'en', 1, 1, 4, 8, 'gastronomy'),
 (0, 0, 1, 1000000007, 1, 'en', 1, 1, 5, 7, 'accommodations'),
 (0, 1, 1000000004, 1001, 1, 'en', 2, 0, 1, 0, NULL),
 (0, 1, 1000000004, 1002, 1, 'en', 2, 0, 2, 0, NULL),
 (0, 1, 1000000004, 1003, 1, 'en', 2, 0, 3, 0, NULL),
 (0, 1, 1000000004, 1004, 1, 'en', 2, 0, 4, 0, NULL),
 (0, 1, 1000000122, 1101, 1, 'en', 2, 0, 1, 0, NULL),
 (0, 1, 1000000008, 1005, 1, 'en', 2, 0, 1, 0, NULL),
 (0, 1, 1000000007, 1006, 1, 'en', 2, 0, 1, 0, NULL);

INSERT INTO LocationFacts (guideId, language, locationId, typeId, value, seqOrder, type, authorId) VALUES
 (1, 'en', 1001, 1, 'Stephansplatz 3, 1010 Vienna', 1, 'Address', 1),
 (1, 'en', 1001, 7, 'Mon-Sat 6:00-22:00, Sun 7:00-22:00', 2, 'Opening hours', 1),
 (1, 'en', 1001, 8, 'Church free; tower EUR 6', 3, 'Prices', 1),
 (1, 'en', 1002, 1, 'Schönbrunner Schloßstraße 47, 1130 Vienna', 1, 'Address', 1),
 (1, 'en', 1002, 7, 'Daily 8:30-17:30', 2, 'Opening hours', 1),
 (1, 'en', 1002, 8, 'Imperial tour EUR 24', 3, 'Prices', 1),
 (1, 'en', 1003, 1, 'Maria-Theresien-Platz, 1010 Vienna', 1, 'Address', 1),
 (1, 'en', 1003, 7, 'Tue-Sun 10:00-18:00, Thu until 21:00', 2, 'Opening hours', 1),
 (1, 'en', 1003, 8, 'EUR 21', 3, 'Prices', 1),
 (1, 'en', 1004, 1, 'Prinz-Eugen-Straße 27, 1030 Vienna', 1, 'Address', 1),
 (1, 'en', 1004, 7, 'Daily 9:00-18:00', 2, 'Opening hours', 1),
 (1, 'en', 1004, 8, 'EUR 17', 3, 'Prices', 1),
 (1, 'en', 1005, 1, 'Herrengasse 14, 1010 Vienna', 1, 'Address', 1),
 (1, 'en', 1005, 7, 'Daily 8:00-21:00', 2, 'Opening hours', 1),
 (1, 'en', 1005, 10, '2', 3, 'Price level', 1),
 (1, 'en', 1006, 1, 'Philharmoniker Straße 4, 1010 Vienna', 1, 'Address', 1),
 (1, 'en', 1006, 9, '5', 2, 'Classification', 1),
 (1, 'en', 1006, 11, '45000', 3, '', 1),
 (1, 'en', 1101, 1, 'Start: Opernring 2, 1010 Vienna', 1, 'Address', 1),
 (1, 'en', 1101, 23, '120', 2, '', 1),
 (1, 'en', 1000000122, 18, '{"color": "#E53935", "points": [{"lat": 48.2030, "lng": 16.3690}, {"lat": 48.2066, "lng": 16.3620}, {"lat": 48.2080, "lng": 16.3580}, {"lat": 48.2108, "lng": 16.3573}, {"lat": 48.2132, "lng": 16.3609}]}', 3, '', 1),
 (1, 'en', 1000000122, 19, '[{"lat": 48.2030, "lng": 16.3690, "title": "State Opera", "icon": "way_point_start"}, {"lat": 48.2080, "lng": 16.3580, "title": "Parliament", "icon": "way_point_default"}, {"lat": 48.2132, "lng": 16.3609, "title": "University", "icon": "way_point_end"}]', 4, '', 1);

INSERT INTO LocationChapters (locationId, guideId, language, typeId, chapter, authorId, url) VALUES
 (1001, 1, 'en', 1, '<p>Construction began in the 12th century; the Romanesque west front with the Giant''s Door is the oldest part. The north tower holds the Pummerin, one of the largest bells in Europe.</p>', 1, '${BASE_URL}/chapter/1001'),
 (1002, 1, 'en', 1, '<p>Maria Theresa turned a hunting lodge into a summer palace. Arrive early to avoid the queues and walk up to the Gloriette for the view back over the palace.</p>', 1, '${BASE_URL}/chapter/1002'),
 (1003, 1, 'en', 1, '<p>The Picture Gallery on the first floor holds works by Bruegel, Vermeer, Rubens, Rembrandt and Titian; the Kunstkammer shows the treasures of the Habsburg collectors.</p>', 1, '${BASE_URL}/chapter/1003'),
 (1004, 1, 'en', 1, '<p>Built for Prince Eugene of Savoy, the two palaces are joined by terraced gardens. Buy a combined ticket to see both.</p>', 1, '${BASE_URL}/chapter/1004'),
 (1101, 1, 'en', 1, '<h2>Ringstrasse Walk</h2><p>Start at the State Opera and follow the boulevard clockwise. Stops: Hofburg and Heldenplatz, the Museum Quarter, the Parliament, the City Hall and the University. Allow two hours.</p>', 1, '${BASE_URL}/chapter/1101');

INSERT INTO LocationMedia (locationId, guideId, mediaTypeId, seqOrder, mediaUrl, mediaAuthor) VALUES
 (1001, 1, 1, 1, '${BASE_URL}/image/100101', 'Garsavex'),
 (1001, 1, 1, 2, '${BASE_URL}/image/100102', 'Garsavex'),
 (1002, 1, 1, 1, '${BASE_URL}/image/100201', 'Garsavex'),
 (1002, 1, 1, 2, '${BASE_URL}/image/100202', 'Garsavex'),
 (1003, 1, 1, 1, '${BASE_URL}/image/100301', 'Garsavex'),
 (1004, 1, 1, 1, '${BASE_URL}/image/100401', 'Garsavex'),
 (1005, 1, 1, 1, '${BASE_URL}/image/100501', 'Garsavex'),
 (1006, 1, 1, 1, '${BASE_URL}/image/100601', 'Garsavex'),
 (1101, 1, 1, 1, '${BASE_URL}/image/110101', 'Garsavex');

INSERT INTO LocationPath (locationId, guideId, path) VALUES
 (1, 1, '/1/'), (1001, 1, '/1/1000000004/'), (1002, 1, '/1/1000000004/'), (1003, 1, '/1/1000000004/'), (1004, 1, '/1/1000000004/'),
 (1005, 1, '/1/1000000008/'), (1006, 1, '/1/1000000007/'), (1101, 1, '/1/1000000122/');

INSERT INTO FlatLocationHierarchy (locationId, guideId, language) VALUES
 (1001, 1, 'en'), (1002, 1, 'en'), (1003, 1, 'en'), (1004, 1, 'en'), (1005, 1, 'en'), (1006, 1, 'en'), (1101, 1, 'en');

INSERT INTO LocationReviews (reviewId, locationId, guideId, authorId, authorName, creationTime, reviewText) VALUES
 (1, 1001, 1, 11, 'Anna', '2024-05-12 10:30:00', 'Go up the south tower early in the morning, the view is worth every step.'),
 (2, 1005, 1, 12, 'Marco', '2024-06-02 16:05:00', 'Beautiful room, the apple strudel was excellent.');

INSERT INTO GuideMetaData (guideId, language, key, value) VALUES
 (1, 'en', 'guide_name', 'Vienna'),
 (1, 'en', 'country_code', 'AT');

INSERT INTO MapBoundaries (guideId, upperLeftLatitude, upperLeftLongitude, bottomRightLatitude, bottomRightLongitude, maxZoomLevel) VALUES
 (1, 48.3230, 16.1820, 48.1180, 16.5770, 17);

-- The flights chapter (a STUB list item): the app fills it from get_flight_booking_info and opens the flight search.
INSERT INTO Location (locationId, guideId, parentId, categoryId, categorySubId, score, votes, hasImage, latitude, longitude, mediaSourceType, mediaSourceAuthor, isPreviewRestrictable, path) VALUES
 (1000000610, 1, 1, 0, 0, 50, 0, 0, 0, 0, NULL, NULL, 0, '/1/1000000610/');

INSERT INTO LocationLanguage (locationId, guideId, language, name, categorySubName, authorid, teaser, description) VALUES
 (1000000610, 1, 'en', 'Flights', NULL, 1, NULL, NULL);

INSERT INTO CategoryLocationMapping (ancestorViewId, parentViewId, currentViewId, childViewId, guideId, language, listTypeId, count, seqOrder, iconId, commonName) VALUES
 (0, 0, 1, 1000000610, 1, 'en', 9, 0, 6, 610, 'flights');
