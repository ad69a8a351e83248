-- Stand-in for the app's content server: content of guide 3 (Rome), English.
-- Ids: the guide's own location is 3; chapters use the app's chapter view ids (1000000xxx);
-- places are 3001-3006, the walking tour 3101. ${BASE_URL} is replaced by the server's own URL.

INSERT INTO Location (locationId, guideId, parentId, categoryId, categorySubId, score, votes, hasImage, latitude, longitude, mediaSourceType, mediaSourceAuthor, isPreviewRestrictable, path) VALUES
 (3, 3, 0, 10, 4, 1000, 0, 1, 41.9028, 12.4964, 'image', 'Garsavex', 0, '/3/'),
 (1000000101, 3, 3, 0, 0, 500, 0, 0, 0, 0, NULL, NULL, 0, '/3/1000000101/'),
 (1000000004, 3, 3, 0, 0, 400, 0, 0, 0, 0, NULL, NULL, 0, '/3/1000000004/'),
 (1000000122, 3, 3, 0, 0, 300, 0, 0, 0, 0, NULL, NULL, 0, '/3/1000000122/'),
 (1000000008, 3, 3, 0, 0, 200, 0, 0, 0, 0, NULL, NULL, 0, '/3/1000000008/'),
 (1000000007, 3, 3, 0, 0, 100, 0, 0, 0, 0, NULL, NULL, 0, '/3/1000000007/'),
 (3001, 3, 3, 1, 10, 99, 610, 1, 41.89021, 12.49223, 'image', 'Garsavex', 0, '/3/3001/'),
 (3002, 3, 3, 1, 10, 96, 420, 1, 41.89861, 12.47687, 'image', 'Garsavex', 0, '/3/3002/'),
 (3003, 3, 3, 1, 10, 94, 390, 1, 41.90093, 12.48331, 'image', 'Garsavex', 1, '/3/3003/'),
 (3004, 3, 3, 1, 11, 92, 350, 1, 41.90650, 12.45360, 'image', 'Garsavex', 1, '/3/3004/'),
 (3005, 3, 3, 3, 27, 79, 160, 1, 41.89370, 12.47400, 'image', 'Garsavex', 0, '/3/3005/'),
 (3006, 3, 3, 2, 21, 73, 90, 1, 41.90570, 12.48320, 'image', 'Garsavex', 0, '/3/3006/'),
 (3101, 3, 3, 1, 16, 86, 130, 1, 41.89250, 12.48530, 'image', 'Garsavex', 1, '/3/3101/');

INSERT INTO LocationLanguage (locationId, guideId, language, name, categorySubName, authorid, teaser, description) VALUES
 (3, 3, 'en', 'Rome', 'City', 1, 'Three thousand years of history in one walkable centre.', '<p>Rome, the capital of Italy, was built on seven hills by the Tiber. Ancient ruins, Renaissance churches and baroque squares sit side by side.</p>'),
 (1000000101, 3, 'en', 'Introduction', NULL, 1, NULL, '<h2>Welcome to Rome</h2><p>The centre is best explored on foot: from the Colosseum through the Forum to the Pantheon and the Trevi Fountain takes an hour without stops. Book the Vatican Museums ahead.</p><p>Best time to visit: April, May and October.</p>'),
 (1000000004, 3, 'en', 'Attractions', NULL, 1, NULL, NULL),
 (1000000122, 3, 'en', 'Tours and activities', NULL, 1, NULL, NULL),
 (1000000008, 3, 'en', 'Gastronomy', NULL, 1, NULL, NULL),
 (1000000007, 3, 'en', 'Accommodations', NULL, 1, NULL, NULL),
 (3001, 3, 'en', 'Colosseum', 'Sight', 1, 'The largest amphitheatre of the Roman world.', 'Opened in 80 AD, the arena held some 50,000 spectators. The ticket also covers the Roman Forum and the Palatine Hill.'),
 (3002, 3, 'en', 'Pantheon', 'Sight', 1, 'A Roman temple with the world''s largest unreinforced concrete dome.', 'Light falls through the open oculus onto the marble floor; on rainy days the water drains through small holes.'),
 (3003, 3, 'en', 'Trevi Fountain', 'Sight', 1, 'The baroque fountain where coins are thrown.', 'Throw a coin over your left shoulder with your right hand to make sure you return to Rome.'),
 (3004, 3, 'en', 'Vatican Museums', 'Museum / Gallery', 1, 'Papal collections and the Sistine Chapel.', 'The route through the galleries ends in the Sistine Chapel with Michelangelo''s ceiling and Last Judgement.'),
 (3005, 3, 'en', 'Roscioli', 'Restaurant', 1, 'Deli, bakery and restaurant near Campo de'' Fiori.', 'Known for its carbonara and a long list of cheeses and cured meats; book a table.'),
 (3006, 3, 'en', 'Hotel Hassler Roma', 'Hotel', 1, 'A grand hotel at the top of the Spanish Steps.', 'Classic rooms and a rooftop restaurant with a view over the domes of the city.'),
 (3101, 3, 'en', 'Ancient Rome Walk', 'Guided tour', 1, 'From the Colosseum over the Capitol to the Pantheon.', 'The walk leads past the Forum and up to the Capitoline Hill, then through the old streets to the Pantheon.');

INSERT INTO CategoryLocationMapping (ancestorViewId, parentViewId, currentViewId, childViewId, guideId, language, listTypeId, count, seqOrder, iconId, commonName) VALUES
 (0, 0, 3, 1000000101, 3, 'en', 4, 0, 1, 0, 'introduction'),
 (0, 0, 3, 1000000004, 3, 'en', 1, 4, 2, 4, 'attractions'),
 (0, 0, 3, 1000000122, 3, 'en', 1, 1, 3, 122, 'tours_and_activities'),
 (0, 0, 3, 1000000008, 3, 'en', 1, 1, 4, 8, 'gastronomy'),
 (0, 0, 3, 1000000007, 3, 'en', 1, 1, 5, 7, 'accommodations'),
 (0, 3, 1000000004, 3001, 3, 'en', 2, 0, 1, 0, NULL),
 (0, 3, 1000000004, 3002, 3, 'en', 2, 0, 2, 0, NULL),
 (0, 3, 1000000004, 3003, 3, 'en', 2, 0, 3, 0, NULL),
 (0, 3, 1000000004, 3004, 3, 'en', 2, 0, 4, 0, NULL),
 (0, 3, 1000000122, 3101, 3, 'en', 2, 0, 1, 0, NULL),
 (0, 3, 1000000008, 3005, 3, 'en', 2, 0, 1, 0, NULL),
 (0, 3, 1000000007, 3006, 3, 'en', 2, 0, 1, 0, NULL);

INSERT INTO LocationFacts (guideId, language, locationId, typeId, value, seqOrder, type, authorId) VALUES
 (3, 'en', 3001, 1, 'Piazza del Colosseo, 00184 Rome', 1, 'Address', 1),
 (3, 'en', 3001, 7, 'Daily 9:00-19:00', 2, 'Opening hours', 1),
 (3, 'en', 3001, 8, 'EUR 18 incl. Forum and Palatine', 3, 'Prices', 1),
 (3, 'en', 3002, 1, 'Piazza della Rotonda, 00186 Rome', 1, 'Address', 1),
 (3, 'en', 3002, 7, 'Daily 9:00-19:00', 2, 'Opening hours', 1),
 (3, 'en', 3002, 8, 'EUR 5', 3, 'Prices', 1),
 (3, 'en', 3003, 1, 'Piazza di Trevi, 00187 Rome', 1, 'Address', 1),
 (3, 'en', 3003, 7, 'Always open', 2, 'Opening hours', 1),
 (3, 'en', 3003, 8, 'Free', 3, 'Prices', 1),
 (3, 'en', 3004, 1, 'Viale Vaticano, 00165 Rome', 1, 'Address', 1),
 (3, 'en', 3004, 7, 'Mon-Sat 8:00-19:00', 2, 'Opening hours', 1),
 (3, 'en', 3004, 8, 'EUR 20', 3, 'Prices', 1),
 (3, 'en', 3005, 1, 'Via dei Giubbonari 21, 00186 Rome', 1, 'Address', 1),
 (3, 'en', 3005, 7, 'Mon-Sat 12:30-16:00, 19:00-23:30', 2, 'Opening hours', 1),
 (3, 'en', 3005, 10, '3', 3, 'Price level', 1),
 (3, 'en', 3006, 1, 'Piazza della Trinità dei Monti 6, 00187 Rome', 1, 'Address', 1),
 (3, 'en', 3006, 9, '5', 2, 'Classification', 1),
 (3, 'en', 3006, 11, '70000', 3, '', 1),
 (3, 'en', 3101, 1, 'Start: Piazza del Colosseo, 00184 Rome', 1, 'Address', 1),
 (3, 'en', 3101, 23, '150', 2, '', 1),
 (3, 'en', 1000000122, 18, '{"color": "#43A047", "points": [{"lat": 41.8902, "lng": 12.4922}, {"lat": 41.8925, "lng": 12.4853}, {"lat": 41.8933, "lng": 12.4828}, {"lat": 41.8960, "lng": 12.4800}, {"lat": 41.8986, "lng": 12.4769}]}', 3, '', 1),
 (3, 'en', 1000000122, 19, '[{"lat": 41.8902, "lng": 12.4922, "title": "Colosseum", "icon": "way_point_start"}, {"lat": 41.8933, "lng": 12.4828, "title": "Capitoline Hill", "icon": "way_point_default"}, {"lat": 41.8986, "lng": 12.4769, "title": "Pantheon", "icon": "way_point_end"}]', 4, '', 1);

INSERT INTO LocationChapters (locationId, guideId, language, typeId, chapter, authorId, url) VALUES
 (3001, 3, 'en', 1, '<p>Guided visits also open the underground passages and the upper tiers. Buy the ticket online with a time slot.</p>', 1, '${BASE_URL}/chapter/3001'),
 (3002, 3, 'en', 1, '<p>Built under Hadrian around 125 AD and a church since the 7th century, it holds the tomb of Raphael.</p>', 1, '${BASE_URL}/chapter/3002'),
 (3003, 3, 'en', 1, '<p>Come early in the morning or late at night to see the fountain without the crowds.</p>', 1, '${BASE_URL}/chapter/3003'),
 (3004, 3, 'en', 1, '<p>Highlights: the Laocoön group, the Gallery of Maps, the Raphael Rooms and the Sistine Chapel.</p>', 1, '${BASE_URL}/chapter/3004'),
 (3101, 3, 'en', 1, '<h2>Ancient Rome Walk</h2><p>Start at the Colosseum, follow the Via dei Fori Imperiali, climb the Capitoline Hill for the view over the Forum and end at the Pantheon. Allow two and a half hours.</p>', 1, '${BASE_URL}/chapter/3101');

INSERT INTO LocationMedia (locationId, guideId, mediaTypeId, seqOrder, mediaUrl, mediaAuthor) VALUES
 (3001, 3, 1, 1, '${BASE_URL}/image/300101', 'Garsavex'),
 (3001, 3, 1, 2, '${BASE_URL}/image/300102', 'Garsavex'),
 (3002, 3, 1, 1, '${BASE_URL}/image/300201', 'Garsavex'),
 (3002, 3, 1, 2, '${BASE_URL}/image/300202', 'Garsavex'),
 (3003, 3, 1, 1, '${BASE_URL}/image/300301', 'Garsavex'),
 (3004, 3, 1, 1, '${BASE_URL}/image/300401', 'Garsavex'),
 (3005, 3, 1, 1, '${BASE_URL}/image/300501', 'Garsavex'),
 (3006, 3, 1, 1, '${BASE_URL}/image/300601', 'Garsavex'),
 (3101, 3, 1, 1, '${BASE_URL}/image/310101', 'Garsavex');

INSERT INTO LocationPath (locationId, guideId, path) VALUES
 (3, 3, '/3/'), (3001, 3, '/3/1000000004/'), (3002, 3, '/3/1000000004/'), (3003, 3, '/3/1000000004/'), (3004, 3, '/3/1000000004/'),
 (3005, 3, '/3/1000000008/'), (3006, 3, '/3/1000000007/'), (3101, 3, '/3/1000000122/');

INSERT INTO FlatLocationHierarchy (locationId, guideId, language) VALUES
 (3001, 3, 'en'), (3002, 3, 'en'), (3003, 3, 'en'), (3004, 3, 'en'), (3005, 3, 'en'), (3006, 3, 'en'), (3101, 3, 'en');

INSERT INTO LocationReviews (reviewId, locationId, guideId, authorId, authorName, creationTime, reviewText) VALUES
 (5, 3001, 3, 15, 'Giulia', '2024-03-30 09:20:00', 'Take the guided tour of the underground, it shows how the games were staged.'),
 (6, 3005, 3, 16, 'Ben', '2024-09-14 21:00:00', 'Best carbonara of the trip, book ahead.');

INSERT INTO GuideMetaData (guideId, language, key, value) VALUES
 (3, 'en', 'guide_name', 'Rome'),
 (3, 'en', 'country_code', 'IT');

INSERT INTO MapBoundaries (guideId, upperLeftLatitude, upperLeftLongitude, bottomRightLatitude, bottomRightLongitude, maxZoomLevel) VALUES
 (3, 41.9900, 12.3700, 41.8000, 12.6200, 17);

-- Chapters that open screens of their own: a photo gallery (list types 7 and 8; its pictures are
-- the media ids 30001-30003, as location ids 1600000000 + media id), a virtual chapter listing the
-- guide's places of the location types in its fact 25, and the guided tours (1000000607).
INSERT INTO Location (locationId, guideId, parentId, score, path) VALUES
 (1000000201, 3, 3, 90, '/3/1000000201/'), (1600030001, 3, 1000000201, 30, NULL), (1600030002, 3, 1000000201, 20, NULL),
 (1600030003, 3, 1000000201, 10, NULL), (1000000202, 3, 3, 80, '/3/1000000202/'), (1000000607, 3, 3, 70, '/3/1000000607/');

INSERT INTO LocationLanguage (locationId, guideId, language, name, authorid) VALUES
 (1000000201, 3, 'en', 'Photo gallery', 1), (1600030001, 3, 'en', 'The Colosseum at dusk', 1),
 (1600030002, 3, 'en', 'St. Peter''s Square', 1), (1600030003, 3, 'en', 'The Spanish Steps', 1),
 (1000000202, 3, 'en', 'Sights', 1), (1000000607, 3, 'en', 'Guided tours', 1);

INSERT INTO CategoryLocationMapping (ancestorViewId, parentViewId, currentViewId, childViewId, guideId, language, listTypeId, count, seqOrder, iconId, commonName) VALUES
 (0, 0, 3, 1000000201, 3, 'en', 7, 3, 6, 0, 'photo_gallery'),
 (0, 3, 1000000201, 1600030001, 3, 'en', 8, 0, 1, 0, NULL),
 (0, 3, 1000000201, 1600030002, 3, 'en', 8, 0, 2, 0, NULL),
 (0, 3, 1000000201, 1600030003, 3, 'en', 8, 0, 3, 0, NULL),
 (0, 0, 3, 1000000202, 3, 'en', 9, 3, 7, 0, 'sights'),
 (0, 0, 3, 1000000607, 3, 'en', 1, 1, 8, 0, 'guided_tours'),
 (0, 3, 1000000607, 3101, 3, 'en', 2, 0, 1, 0, NULL);

INSERT INTO LocationFacts (guideId, language, locationId, typeId, value, seqOrder, type, authorId) VALUES
 (3, 'en', 1000000202, 25, '10', 1, '', 1);

INSERT INTO LocationPath (locationId, guideId, path) VALUES
 (3101, 3, '/3/1000000607/');

-- The flights chapter (a STUB list item): the app fills it from get_flight_booking_info and opens the flight search.
INSERT INTO Location (locationId, guideId, parentId, categoryId, categorySubId, score, votes, hasImage, latitude, longitude, mediaSourceType, mediaSourceAuthor, isPreviewRestrictable, path) VALUES
 (1000000610, 3, 3, 0, 0, 50, 0, 0, 0, 0, NULL, NULL, 0, '/3/1000000610/');

INSERT INTO LocationLanguage (locationId, guideId, language, name, categorySubName, authorid, teaser, description) VALUES
 (1000000610, 3, 'en', 'Flights', NULL, 1, NULL, NULL);

INSERT INTO CategoryLocationMapping (ancestorViewId, parentViewId, currentViewId, childViewId, guideId, language, listTypeId, count, seqOrder, iconId, commonName) VALUES
 (0, 0, 3, 1000000610, 3, 'en', 9, 0, 9, 610, 'flights');
